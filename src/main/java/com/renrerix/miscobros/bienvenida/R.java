package com.renrerix.miscobros.bienvenida;

public final class R {
    private R() {
    }
}
