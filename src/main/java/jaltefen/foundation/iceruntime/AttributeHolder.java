/*
 * Mutable box for one value, letting a method hand back an extra result, as
 * Helper.IsDefinedAttribute does.
 */
package jaltefen.foundation.iceruntime;

/**
 * Attribute单体类
 */
public class AttributeHolder<T> {

    ///只支持单体模式
    private T _attribute;

    public T getAttribute() {
        return _attribute;
    }

    public void setAttribute(T value) {
        _attribute = value;
    }
}
