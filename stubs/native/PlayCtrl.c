/*
 * Stand-in for the native player library "PlayCtrl" (libPlayCtrl.so). NativeAPI loads it before
 * "ezwatch" and calls nothing in it, so it is empty: loading it lets NativeAPI go on to ezwatch.
 */
