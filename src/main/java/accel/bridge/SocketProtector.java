/*
 * Single-method callback taking a file descriptor and returning a boolean.
 */
package accel.bridge;

public interface SocketProtector {
    boolean protect(int fd);
}
