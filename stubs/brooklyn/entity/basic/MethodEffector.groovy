// Stand-in for the management plane's MethodEffector: only the members this project calls.
package brooklyn.entity.basic

import java.lang.annotation.Annotation
import java.lang.reflect.Method

import brooklyn.entity.Effector
import brooklyn.entity.Entity

/**
 * An effector that calls the method of the given name on the entity; each argument is taken from
 * the parameters by its @NamedParameter name.
 */
public class MethodEffector<T> implements Effector<T> {
    final Class<?> type
    final String name

    public MethodEffector(Class<?> type, String methodName) {
        Method m = type.methods.find { it.name == methodName }
        if (m == null) throw new IllegalArgumentException("No method "+methodName+" on "+type)
        this.type = type
        this.name = methodName
    }

    public T call(Entity entity, Map<String, ?> parameters) {
        Method m = type.methods.find { it.name == name }
        Object[] args = new Object[m.parameterTypes.length]
        m.parameterAnnotations.eachWithIndex { Annotation[] anns, int i ->
            NamedParameter p = (NamedParameter) anns.find { it instanceof NamedParameter }
            Object v = p != null ? parameters?.get(p.value()) : null
            args[i] = v == null ? null : v.asType(m.parameterTypes[i])
        }
        return (T) m.invoke(entity, args)
    }

    @Override
    String toString() {
        return "Effector: "+name
    }
}
