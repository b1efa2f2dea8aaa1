package com.bytedance.sdk.openadsdk.core;

import android.content.Context;

/**
 * SDK 全局的 Context，由宿主在初始化时设置
 */
public class SdkContext {

    private static volatile Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context c) {
        // Only the application context is kept, so no Activity is held here.
        context = c == null ? null : c.getApplicationContext();
    }
}
