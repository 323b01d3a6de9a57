package storage;

import cos.ValueStore;

public interface StoreOwner {
    ValueStore getStore();
}
