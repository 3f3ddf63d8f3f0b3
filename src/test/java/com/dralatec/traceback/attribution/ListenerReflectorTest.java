/*
 * Exercises field search by definition. A FieldDefinitionBuilder describes the type, modifiers,
 * exactness, superclass depth, ignored types and skip count. ListenerReflector returns the
 * matching fields of Sample in declaration order, followed by those of Base when superclass search
 * is on.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;

import com.dralatec.traceback.FieldDefinitionBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListenerReflectorTest {
    /**
     * Base's private field is reached only by a definition that searches the superclass.
     */
    static class Base {
        private String inherited;
    }

    static class Sample extends Base {
        private String first;
        public String second;
        protected Object third;
        private Integer fourth;
    }

    private static List<String> names(List<Field> fields) {
        List<String> names = new ArrayList<>();
        for (Field field : fields) {
            names.add(field.getName());
        }
        return names;
    }

    @Test
    public void builtDefinitionMatchesFieldsByTypeModifiersSkipAndIgnoredTypes() {
        ListenerReflector reflector = new ListenerReflector();
        // One builder serves every definition, and each later use starts with reset() so settings
        // from the previous build do not carry over.
        FieldDefinitionBuilder builder = ListenerReflector.newDefinitionBuilder();

        // An exact String match gives first and second, and inherited is left out because
        // superclass search is off.
        assertEquals("[first, second]", names(reflector.findFields(Sample.class,
                builder.setTypeToFind(String.class).build())).toString());
        assertEquals("[second]", names(reflector.findFields(Sample.class,
                builder.reset().setTypeToFind(String.class).addModifiersToInclude(Modifier.PUBLIC).build())).toString());
        // A non-exact Object match with String ignored leaves third, declared as Object, and
        // fourth, declared as Integer.
        assertEquals("[third, fourth]", names(reflector.findFields(Sample.class,
                builder.reset().setTypeToFind(Object.class).searchForExactType(false).addTypeToIgnore(String.class).build())).toString());
        // Private String fields, with one superclass level searched, give first from Sample and
        // then inherited from Base.
        assertEquals("[first, inherited]", names(reflector.findFields(Sample.class,
                builder.reset().setTypeToFind(String.class).addModifiersToInclude(Modifier.PRIVATE).searchInSuperclass(true, 1).build())).toString());
        // Skipping one match passes over first, so the field returned is second.
        assertEquals("second", reflector.findFirstField(Sample.class,
                builder.reset().setTypeToFind(String.class).skipFields(1).build()).getName());
        assertEquals("third", reflector.findFieldWithDefinition(Sample.class, Object.class, Modifier.PROTECTED, false, 0, 0, true, 0).getName());
    }
}
