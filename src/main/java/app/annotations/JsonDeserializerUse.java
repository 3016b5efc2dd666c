/*
 * Declares a runtime-visible annotation, placeable on classes or on other annotations, that names
 * a Jackson ValueInstantiator class.
 */
package app.annotations;

import com.fasterxml.jackson.databind.deser.ValueInstantiator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
public @interface JsonDeserializerUse {
    // Required element with no default, so every use must name a class.
    Class<? extends ValueInstantiator> value();
}
