/*
 * Declares the application class, adding no members to WalkingAboutApp.
 */
package com.velnovia.wa.municipioxvii;

import biz.velnovia.wa_lib.WalkingAboutApp;

public class AppContestApp extends WalkingAboutApp {
}
