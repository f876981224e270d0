package com.jalnovex.heineken.activities

import com.jalnovex.heineken.room.AppDatabase

object SplashScreenAppDBClosure2 : () -> AppDatabase {
    override fun invoke(): AppDatabase {
        return AppDatabase.getInstance();
    }
}
