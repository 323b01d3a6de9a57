package ee

import java.util.regex.Pattern

/** Network logging settings: header key patterns left out ([a]) and the listeners ([b]). */
class n_2 {
    val a = ArrayList<Pattern>()
    val b = ArrayList<Any>()
}
