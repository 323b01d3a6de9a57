package com.google.crypto.tink.shaded.protobuf;

/** The serialized key value bytes held by a key serialization (kind 0 of SessionCoordinator). */
public abstract class l_2 {
}
