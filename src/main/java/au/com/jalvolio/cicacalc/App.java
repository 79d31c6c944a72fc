/*
 * Sets a static context in onCreate, which Android runs before any activity starts; context()
 * returns null if read earlier.
 */
package au.com.jalvolio.cicacalc;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for Service, which callers build without one.
 */
public class App extends Application
{
    private static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context context()
    {
        return context;
    }
}
