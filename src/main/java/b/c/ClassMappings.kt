package b.c

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

/**
 * Returns the Java class of this class reference, with primitive types mapped to their wrapper classes.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> KClass<T>.a(): Class<T> =
    when ((this as ClassBasedDeclarationContainer).jClass.isPrimitive) {
        // Primitive classes map to their wrappers so that Class<T> matches boxed values, e.g. int
        // gives Integer. Any other primitive, such as void, is returned unchanged.
        true -> when ((this as ClassBasedDeclarationContainer).jClass.name) {
            "boolean" -> Boolean::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "char" -> Char::class.javaObjectType
            "short" -> Short::class.javaObjectType
            "int" -> Int::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "long" -> Long::class.javaObjectType
            "double" -> Double::class.javaObjectType
            else -> (this as ClassBasedDeclarationContainer).jClass
        }
        else -> (this as ClassBasedDeclarationContainer).jClass
    } as Class<T>
