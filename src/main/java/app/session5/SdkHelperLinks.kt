package app.session5

import chain.HandlerChain

/** The chain's first link. */
val HandlerChain.primary: Any?
    get() = links.getOrNull(0)

/** The chain's last link. */
val HandlerChain.secondary: Any?
    get() = links.getOrNull(links.size - 1)

/** The UI framework the host runs ([platform.PlatformInfo.framework]: "flutter", ...), null for native. */
val HandlerChain.Companion.defaultName: String?
    get() = platform.PlatformInfo.framework
