/*
 * Application class that installs MultiDex right after the base context is attached, so classes in
 * secondary dex files can load.
 */
package com.fensalio.app;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

public class FensalioApplication extends MultiDexApplication
{
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
