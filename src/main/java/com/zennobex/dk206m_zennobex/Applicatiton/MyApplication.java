/*
 * Initialises MyPreference with the application context at process start, then gives the shared
 * DataThread singleton the heart packet built by Utils.heartPacket().
 */
package com.zennobex.dk206m_zennobex.Applicatiton;

import android.app.Application;

import com.zennobex.dk206_library.Thread.DataThread;
import com.zennobex.dk206m_zennobex.Utils.Utils;
import com.zennobex.dk206m_zennobex.preference.MyPreference;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        MyPreference.init(this);

        DataThread dt = DataThread.getSingleton();
        dt.setHeartPacketBean(Utils.heartPacket());
    }

}
