package com.jalnovex.heineken.activities

import com.jalnovex.heineken.AppSingleton

object SplashScreenAppClosure2 : () -> AppSingleton {
    override fun invoke(): AppSingleton {
        return AppSingleton.instance;
    }
}
