package helper

import chain.HandlerChain

/** The SDK's handler chain (see [HandlerChain]): one class under both names. */
typealias SdkHelper = HandlerChain

/** The chain's first link. */
val HandlerChain.primary: Any?
    get() = links.getOrNull(0)

/** The chain's last link. */
val HandlerChain.secondary: Any?
    get() = links.getOrNull(links.size - 1)

/** The name of the SDK flavour the host runs ("flutter", ...), null for a native app. */
var HandlerChain.Companion.defaultName: String?
    get() = platformName
    set(value) {
        platformName = value
    }

private var platformName: String? = null
