/*
 * Contract for controls that hold an int value, set directly and reported to a listener with a
 * from-user flag.
 */
package callenia.core.widget;

public interface ValueControl {

    public interface OnValueChangeListener {
        public void onValueChanged(int value, boolean fromUser);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener);

    public void setValue(int value);
}
