package app.session5

/**
 * The backend sessions still to be cancelled and the offline-session count, kept in [storage].
 */
class CancelMappingStore(val storage: KeyValueCache)
