#!/bin/bash
# Makes the portal stand-in's certificate (its key store is also the JVM's trust store) and the hosts
# file that points the app's server names at this machine. Both are named in surefire's argLine.
set -euo pipefail
D=${1:?dir}; mkdir -p $D
[ -f $D/stub.p12 ] || keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=portal.example -ext SAN=dns:portal.example,dns:release.example \
  -storetype PKCS12 -keystore $D/stub.p12 -storepass changeit -keypass changeit >/dev/null
printf '127.0.0.1 portal.example\n127.0.0.1 release.example\n' > $D/hosts
