/*
 * Read by DynamicView through reflection at run time, hence the RUNTIME retention. A field whose
 * type doesn't fit the created view, or whose id has no view, is left unset.
 */
package com.belbelix.es.json2view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field of a view holder class: DynamicView puts there the view created from the
 * layout node with this id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DynamicViewId {
    String id();
}
