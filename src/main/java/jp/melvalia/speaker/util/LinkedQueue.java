package jp.melvalia.speaker.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Iterator;

/**
 * ロックのあるキューの実装
 */
public final class LinkedQueue<E> {
  /**
   * Every read and change of head, tail and cursor position happens under this lock.
   */
  final Object lock = new Object();
  Node<E> head = null;
  Node<E> tail = null;

  public final class QueueCursor implements Iterable<E> {
    /**
     * A null value means the cursor sits before the head.
     */
    private Node<E> current;

    @Nullable
    private Node<E> currentNode() {
      // An empty queue, for example after clear, puts the cursor back before the head; so does a
      // node that clear unlinked, which has no predecessor and is not the head.
      if (head == null || (current != null && current.prev == null && current != head)) {
        current = null;
      }

      return current;
    }

    /**
     * 現在のノードの値を返します
     * @return 現在のノードの値
     */
    @Nullable
    public final E current() {
      synchronized (lock) {
        Node<E> node = currentNode();
        E result = null;
        if (node != null) {
          result = node.value;
        } else {
          // When the cursor is unset, this reports the head value without moving.
          if (head != null) {
            result = head.value;
          }
        }

        return result;
      }
    }

    /**
     * 前のノードに移動します
     * @return 移動後の値
     */
    @Nullable
    public final E previous() {
      synchronized (lock) {
        Node<E> node = currentNode();
        Node<E> newNode = null;
        if (node != null) {
          // Moving back from the head leaves the cursor unset, and this returns null.
          newNode = node.prev;
        }

        current = newNode;
        E result = null;
        if (newNode != null) {
          result = newNode.value;
        }

        return result;
      }
    }

    /**
     * 次のノードに移動します
     * @return 移動後の値
     */
    @Nullable
    public final E next() {
      synchronized (lock) {
        Node<E> node = currentNode();
        Node<E> newNode = null;
        if (node != null) {
          newNode = node.next;
        } else {
          // An unset cursor moves to the head.
          newNode = head;
        }

        // At the tail the cursor stays put and null is returned.
        if (newNode != null) {
          current = newNode;
        }

        return (newNode != null)
                ? newNode.value
                : null;
      }
    }

    /**
     * 現在のノードの要素を削除します。
     * @return 削除した要素の値
     */
    public final E remove() {
      synchronized (lock) {
        Node<E> node = currentNode();
        E result = null;
        if (node != null) {
          result = node.value;
          if ((node.prev == null) && (node.next == null)) {
            head = tail = null;
            current = null;
          } else if (node.prev == null) {
            // After the head is removed, the cursor goes back before the new head, so next
            // returns it.
            head = current.next;
            head.prev = null;
            current = null;
          } else if (node.next == null) {
            tail = current.prev;
            tail.next = null;
            // After the tail or a middle node is removed, the cursor moves to the previous node,
            // so next continues with the element after the removed one.
            current = tail;
          } else {
            current.prev.next = current.next;
            current.next.prev = current.prev;
            current = current.prev;
          }
        }

        return result;
      }
    }

    @Override
    public final Iterator<E> iterator() {
      return new Iterator<E>() {
        @Override
        public final boolean hasNext() {
          synchronized (lock) {
            Node<E> node = currentNode();
            // True when the cursor is unset and the queue is not empty, or when the current node
            // has a successor.
            boolean result = true;
            if (node != null) {
              result = (node.next != null);
            } else if (head == null) {
              result = false;
            }

            return result;
          }
        }

        @Override
        public final E next() {
          return QueueCursor.this.next();
        }
      };
    }
  }

  private static final class Node<E> {
    public final E value;
    public Node<E> next;
    public Node<E> prev;

    public Node(@Nullable E value) {
      this.value = value;
    }
  }

  public final void clear() {
    synchronized (lock) {
      // Unlinks every node before the ends are dropped.
      for (Node<E> p = head; p != null; ) {
        Node<E> n = p.next;
        p.prev = null;
        p.next = null;
        p = n;
      }
      head = tail = null;
    }
  }

  public final void add(@NonNull E newValue) {
    synchronized (lock) {
      if (head == null) {
        // The first element becomes both head and tail. Later elements are appended at the tail.
        head = tail = new Node<>(newValue);
      } else {
        Node<E> newNode = new Node<>(newValue);
        newNode.prev = tail;
        tail.next = newNode;
        tail = newNode;
      }
    }
  }
}
