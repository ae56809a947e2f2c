/*
 * Holds a fixed set of Russian-language help topics and picks the one that fits a TunnelStatus.
 * Each topic is a HelpTopic built once from an id matching its property name, a title, three or
 * four steps, a HelpDestination and a button label. topics lists most of them in a fixed order.
 * current maps the status code, then the tunnel phase, to a single topic.
 */
package app.m24.connect

/**
 * Built-in help topics, and the topic that fits the current tunnel status.
 */
object OfflineHelp {
    /**
     * Covers expired or changed access and profile problems, which are the three codes that
     * current sends here. It is the only topic with four steps, and the only one pointing to
     * HelpDestination.ACCOUNT.
     */
    val access = HelpTopic(
        "access",
        "Доступ или оплата",
        listOf(
            "Откройте аккаунт и нажмите «Проверить доступ». После оплаты это можно сделать, не выключая работающий VPN.",
            "Если интернет заблокирован, повторный вход и оплата могут быть недоступны. Для временного прямого доступа выключите блокировку и постоянный VPN в Android, затем явно отключите защиту KANAT. После восстановления доступа включите защиту снова.",
            "Проверьте срок и устройство. Войдите по той же почте, на которую оформлен доступ. Повторно платить для проверки не нужно.",
            "Если устройство удалено или заменено, подключите этот телефон через аккаунт. Не удаляйте KANAT и не очищайте данные.",
        ),
        HelpDestination.ACCOUNT,
        "Открыть аккаунт",
    )

    /**
     * Chosen for both VPN_PERMISSION and VPN_START, so a failed tunnel start gets the same advice
     * as a refused system VPN request.
     */
    val permission = HelpTopic(
        "permission",
        "Android не разрешил VPN",
        listOf(
            "Вернитесь на главный экран, нажмите «Подключить VPN» и подтвердите системный запрос VPN.",
            "Другой VPN может занять подключение. Отключите его перед запуском KANAT, если сейчас используете его.",
            "Если телефон управляется организацией или родительским контролем, разрешение может быть ограничено администратором.",
        ),
        HelpDestination.SETTINGS,
        "Настройки подключения",
    )

    /**
     * Used when the status code reports the network as paused or unavailable. This includes data
     * paused during a cellular call, which is why the title mentions calls.
     */
    val network = HelpTopic(
        "network",
        "Нет сети или идёт звонок",
        listOf(
            "Если передача данных приостановилась во время сотового звонка, дождитесь её возвращения. KANAT ждёт доступную сеть.",
            "Проверьте Wi\u2011Fi или мобильные данные. Если Wi\u2011Fi просит вход, откройте страницу входа этой сети.",
            "После восстановления интернета KANAT попробует подключиться. Если ожидание не закончилось, отмените подключение и повторите его.",
        ),
        HelpDestination.SETTINGS,
        "Настройки подключения",
    )

    /**
     * Fallback topic: current returns it when no code matches and the phase is neither CONNECTED
     * nor DEGRADED. It is also first in topics.
     */
    val connection = HelpTopic(
        "connection",
        "VPN не подключается",
        listOf(
            "При запуске дождитесь результата проверки; она может занять до 25 секунд. Кнопка «Остановить» сразу прекращает подключение и отключает VPN.",
            "Проверьте обычный интернет. Для проверки без KANAT его нужно отключить: при этом трафик может пойти напрямую.",
            "Если обычный интернет работает, попробуйте другую сеть. При повторной ошибке отключите KANAT, включите режим совместимости и подключитесь снова.",
        ),
        HelpDestination.SETTINGS,
        "Настройки подключения",
    )

    /**
     * Returned only for RETRY_EXHAUSTED. It is absent from topics, so it is reached only through
     * current.
     */
    val recovery = HelpTopic(
        "recovery",
        "Попытки восстановления закончились",
        listOf(
            "KANAT остановил автоматические попытки, чтобы не повторять их бесконечно. Интернет остаётся заблокированным, пока вы не подключите KANAT снова или явно не отключите защиту.",
            "Нажмите «Попробовать снова» на главном экране. Если не помогло, попробуйте другую сеть или режим совместимости.",
            "Скопируйте сведения ниже и сообщите поддержке тип сети и время ошибки. Ключи и пароли не нужны.",
        ),
        HelpDestination.SETTINGS,
        "Настройки подключения",
    )

    /**
     * Chosen by phase rather than code. A tunnel that reports CONNECTED with an unmatched code
     * gets this topic.
     */
    val apps = HelpTopic(
        "apps",
        "Подключено, но сайт или приложение не работает",
        listOf(
            "Проверка KANAT подтвердила доступ к тестовым адресам, но не доступность каждого сайта или приложения.",
            "Если не работает только один сервис, полностью закройте его и откройте снова. При ошибке региона KANAT не может гарантировать, какую страну определит этот сервис.",
            "Если не открывается ничего, переподключите KANAT и попробуйте другую сеть. Если обычный режим работает, отключённая совместимость может уменьшить задержки.",
        ),
        HelpDestination.SETTINGS,
        "Настройки подключения",
    )

    /**
     * Chosen when the phase is DEGRADED and no code matched. Unlike the other SETTINGS topics, its
     * button label is "Открыть настройки".
     */
    val background = HelpTopic(
        "background",
        "После сна, звонка или смены сети",
        listOf(
            "В настройках KANAT проверьте «Восстановление связи». Изменение применяется после следующего подключения.",
            "Если Android закрывает KANAT в фоне, проверьте ограничения батареи для приложения. Названия пунктов зависят от телефона.",
            "После звонка дождитесь мобильных данных. Если VPN не восстановился, отмените попытку и подключитесь снова. При восстановлении интерфейс сохраняет блокировку. Для защиты при остановке процесса или перезагрузке включите в Android постоянный VPN и блокировку без VPN.",
        ),
        HelpDestination.SETTINGS,
        "Открыть настройки",
    )

    /**
     * No branch of current returns this topic, so it is reachable only from topics. It is the only
     * one that leads to HelpDestination.UPDATES.
     */
    val update = HelpTopic(
        "update",
        "Скачивание или обновление",
        listOf(
            "Если загрузка показывает полный размер, но не заканчивается, проверьте раздел «Загрузки» браузера и свободное место. Не запускайте несколько одинаковых загрузок.",
            "Скачайте APK с сайта KANAT, дождитесь завершения, отключите VPN и установите поверх старой версии. Не удаляйте приложение и не очищайте данные.",
            "При сообщении о несовместимости сохраните установленную версию и передайте текст ошибки поддержке.",
        ),
        HelpDestination.UPDATES,
        "Проверить обновление",
    )

    /**
     * Holds seven of the eight topics, leaving out recovery. The order is fixed here and does not
     * follow the declaration order above.
     */
    val topics = listOf(connection, apps, network, background, access, permission, update)

    /**
     * Matches the code first, and the phase only when the code is unmatched. For example, code
     * RETRY_EXHAUSTED gives recovery whatever the phase, while an unlisted code with phase
     * CONNECTED gives apps.
     */
    fun current(tunnel: TunnelStatus): HelpTopic = when (tunnel.code) {
        "ACCESS_EXPIRED" -> access
        "ACCESS_CHANGED" -> access
        "PROFILE" -> access
        "VPN_PERMISSION" -> permission
        "VPN_START" -> permission
        "RETRY_EXHAUSTED" -> recovery
        "NETWORK_PAUSED" -> network
        "NETWORK_UNAVAILABLE" -> network
        else -> when (tunnel.phase) {
            TunnelPhase.CONNECTED -> apps
            TunnelPhase.DEGRADED -> background
            else -> connection
        }
    }
}
