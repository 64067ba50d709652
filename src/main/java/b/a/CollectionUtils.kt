package b.a

/** Adds all elements to [destination] and returns it. */
public fun <T, C : MutableCollection<in T>> Iterable<T>.a(destination: C): C {
    for (element in this) {
        destination.add(element);
    }
    return destination;
}

/** Returns at most the first three elements. */
fun <T> Iterable<T>.a(): List<T> {
    // A collection of three or fewer is copied whole without iterating.
    if (this is Collection && 3 >= size) {
        return this.toList();
    }
    val n = 3;
    val result = ArrayList<T>(n);
    var count = 0;
    for (item in this) {
        // count is incremented even on the breaking pass, so five items add only indices 0 to 2.
        if (count++ == n)
            break;
        result.add(item)
    }
    return result.toList();
}

/** Returns the elements sorted by [comparator]. */
fun <T> Iterable<T>.a(comparator: Comparator<in T>): List<T> {
    if (this is Collection) {
        if (size <= 1) {
            return this.toList();
        }
        @Suppress("UNCHECKED_CAST")
        val array = (this as Collection<Any?>).toTypedArray() as Array<T>;
        array.sortWith(comparator);
        // asList wraps the sorted array without copying, so the returned list is fixed-size.
        return array.asList();
    }
    val safeList = this.toMutableList();
    if (safeList.size > 1) {
        safeList.sortWith(comparator);
    }
    return safeList;
}

/** Returns a new [ArrayList] with the elements of this collection. */
fun <T> Collection<T>.a(): List<T> {
    return ArrayList(this);
}

/** Returns a list with the elements; empty and single-element collections get compact lists. */
fun <T> Iterable<T>.b(): List<T> {
    if (this is Collection<T>) {
        return when (this.size) {
            0 -> emptyList()
            // A List is indexed directly; any other collection takes its iterator's first element.
            1 -> listOf(if (this is List<T>) this[0] else this.iterator().next())
            else -> this.a()
        }
    } else {
        return this.toList();
    }
}

/** Returns [List] object initialized with the elements of this collection. */
fun <T> Iterable<T>.c(): List<T> {
    if (this is Collection<T>) {
        return this.a();
    } else {
        return this.toCollection(ArrayList<T>());
    }
}
