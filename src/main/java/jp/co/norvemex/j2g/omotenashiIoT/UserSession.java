package jp.co.norvemex.j2g.omotenashiIoT;

/**
 * Process-wide singleton, created eagerly on class load; the flag lives only as long as the
 * process.
 */
public class UserSession {

    // Holds the single instance
    private static UserSession instance = new UserSession();

    // Private Constructor So No One Can Initiate Our Class
    private UserSession(){

    }

    public static UserSession getInstance(){
        return instance;
    }

    /**
     * Starts false and changes only through setARViewOpened.
     */
    private boolean arViewOpened = false;

    public void setARViewOpened(boolean setBoolean) {
        arViewOpened = setBoolean;
    }

    public boolean getARViewOpened() {
        return arViewOpened;
    }
}
