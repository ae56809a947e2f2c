/*
 * Stand-in for the core binding's socket controller interface: the core hands each socket it opens
 * to protectFd so that its traffic bypasses the VPN.
 */
package renreNo;

public interface DialerController {
    boolean protectFd(long fd);
}
