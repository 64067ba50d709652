package org.a;

/**
 * Both methods named a are told apart only by parameter type, b_2 or Throwable.
 */
public interface a_2<T> {

    void a(org.reactivestreams.Subscription subscription);

    void b(T next);

    void a(Throwable error);

    void g_();

}
