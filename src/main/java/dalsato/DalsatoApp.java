package dalsato;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class DalsatoApp extends SingleFrameApplication {

    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {
        // The main window is built and shown on startup.
        show(new DalsatoView(this));
    }

    /**
     * No extra configuration is applied to the window.
     */
    @Override protected void configureWindow(Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of DalsatoApp
     */
    public static DalsatoApp getApplication() {
        // Returns the single instance created by launch.
        return Application.getInstance(DalsatoApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        // launch starts the application lifecycle, which calls startup.
        launch(DalsatoApp.class, args);
    }
}
