package ly.img.android.authorization;

class AuthorizationWatchdog {
    private static volatile boolean alive = false;

    /* Starts a thread that spawns a new copy of itself every second. */
    static void start() {
        Runnable msg = new Runnable() {
            @Override
            public void run() {
                try {
                    alive = true;
                    Thread.sleep(1000);
                    new Thread(this).start();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };

        new Thread(msg).start();
        alive = true;
    }
}
