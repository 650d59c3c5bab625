package unnamed

/** Routing mode of the tunnel; stored by name. Only SMART is known. */
enum class AccelMode { SMART }

/** Which apps the tunnel carries; stored by name, ordinals as the split-proxy screen lists them. */
enum class PerAppMode { OFF, ONLY_SELECTED, BYPASS_SELECTED }
