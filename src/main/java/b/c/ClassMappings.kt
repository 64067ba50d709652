package b.c

import b.e.b_2

/**
 * Returns the Java class of this class reference, with primitive types mapped to their wrapper classes.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> b_2<T>.a(): Class<T> =
    when ((this as b.c.b.b_2).a().isPrimitive) {
        // Primitive classes map to their wrappers so that Class<T> matches boxed values, e.g. int
        // gives Integer. Any other primitive, such as void, is returned unchanged.
        true -> when ((this as b.c.b.b_2).a().name) {
            "boolean" -> java.lang.Boolean::class.java
            "byte" -> java.lang.Byte::class.java
            "char" -> java.lang.Character::class.java
            "short" -> java.lang.Short::class.java
            "int" -> java.lang.Integer::class.java
            "float" -> java.lang.Float::class.java
            "long" -> java.lang.Long::class.java
            "double" -> java.lang.Double::class.java
            else -> (this as b.c.b.b_2).a()
        }
        else -> (this as b.c.b.b_2).a()
    } as Class<T>
