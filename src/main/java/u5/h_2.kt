package u5

import java.io.IOException

/** The byte source ended before the value asked for. */
class h_2 : IOException()
