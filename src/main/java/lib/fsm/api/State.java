package lib.fsm.api;

/**
 * A state of a state machine that acts on its owner T when it is entered and left.
 */
public interface State<T> {
    void enter(T owner);

    void exit(T owner);
}
