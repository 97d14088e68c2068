package com.telvolin.plugin.android.insets;

public final class R {
    private R() {

    }
}
