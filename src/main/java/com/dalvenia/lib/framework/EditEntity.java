package com.dalvenia.lib.framework;

/**
 * A form that edits one entity: updateForm copies the entity into the views, updateValues writes
 * the views back into it.
 */
public interface EditEntity<T> {

    void updateForm(T entity);

    /**
     * Returns the updated entity, or null when a field does not validate.
     */
    T updateValues(T entity);
}
