/*
 * Process-wide rate limit: allow returns true only when more than 500 ms have passed since the
 * last call that returned true.
 */
package common.util;

public final class Throttle {
    
    private static long lastTime;
    
    public static boolean allow() {
        boolean allow = false;
        long now = System.currentTimeMillis();
        // Denied calls do not move lastTime. For example, if a call is allowed at 1000, a call at
        // 1400 is refused and a call at 1501 is allowed.
        if (now - lastTime > 500) {
            allow = true;
            lastTime = now;
        }
        return allow;
    }
}
