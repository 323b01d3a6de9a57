package mapper.cache

/** Kept by a delegate of kind 1. */
class GestureContentRepository
