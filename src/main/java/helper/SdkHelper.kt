package helper

import chain.HandlerChain

/** The SDK's handler chain (see [HandlerChain]): one class under both names; its links are read in app.session5 (SdkHelperLinks.kt). */
typealias SdkHelper = HandlerChain
