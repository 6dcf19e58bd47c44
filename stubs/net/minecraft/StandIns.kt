// Stand-ins for the game classes that the mixins touch, with only the fields they use.
package net.minecraft

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap
import java.util.SequencedMap

class class_1297

class class_1923

class class_2861

open class class_2867 {
    @JvmField val field_17657 = Long2ObjectLinkedOpenHashMap<class_2861>()
}

open class class_4698 {
    @JvmField val field_21499 = class_2867()
    @JvmField val field_21500: SequencedMap<class_1923, Any> = LinkedHashMap()
}

open class class_3977 {
    @JvmField val field_21494 = class_4698()
}

open class class_3898 : class_3977()

class class_3215 {
    @JvmField val field_17254 = class_3898()
}

open class class_9172 {
    @JvmField val field_48760 = class_4698()
}

interface class_5571<T>

class class_5565 : class_5571<class_1297> {
    @JvmField val field_48747 = class_9172()
}

open class class_5579<T> {
    @JvmField val field_27263: class_5571<*> = class_5565()
}

/**
 * Built with no arguments and no game state here, unlike the game's class, whose constructor takes
 * arguments.
 */
class class_3218 {
    @JvmField val field_26935 = class_5579<class_1297>()
    @JvmField val field_24624 = class_3215()
}
