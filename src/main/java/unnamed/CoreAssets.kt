package unnamed

/** Data files the core reads from its asset directory; bundled in assets/, newer ones come from RemoteConfig. */
object CoreAssets {
    val names = listOf("geoip.dat", "geosite.dat")
}
