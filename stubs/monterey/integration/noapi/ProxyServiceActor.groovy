// Stand-in for the messaging runtime's ProxyServiceActor: only the members this project calls.
package monterey.integration.noapi

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy

import monterey.actor.Actor
import monterey.actor.ActorContext
import monterey.actor.ActorRef
import monterey.actor.MessageContext
import monterey.logging.Logger
import monterey.logging.LoggerFactory

/**
 * An actor wrapping a plain object (its delegate), made at init from the class named in the spec's
 * config under DELEGATE_CLASSNAME_KEY, through its no-argument constructor or the static factory
 * method named under FACTORY_METHOD_KEY. Each Invocation it receives is called on the delegate and
 * answered with a Result to the sender. An argument sent as a CallbackRef becomes a local stand-in
 * whose calls go back to the sender as CallbackInvocations (fire and forget, before the Result).
 * The delegate does not move with the actor: a moved actor starts with a new one.
 */
class ProxyServiceActor implements Actor {
    private static final Logger LOG = new LoggerFactory().getLogger(ProxyServiceActor.class)

    public static final String DELEGATE_CLASSNAME_KEY = "delegateClassName"
    public static final String FACTORY_METHOD_KEY = "factoryMethod"

    private ActorContext context
    private Object delegate

    void init(ActorContext context) {
        this.context = context
        Map config = context.getActorSpec().getConfiguration() ?: [:]
        Object className = config.get(DELEGATE_CLASSNAME_KEY)
        if (className == null) throw new IllegalArgumentException("No " + DELEGATE_CLASSNAME_KEY + " in the config of " + context.getActorSpec())
        Class<?> clazz = loadClass(className.toString())
        Object factoryMethod = config.get(FACTORY_METHOD_KEY)
        delegate = (factoryMethod != null) ? clazz.getMethod(factoryMethod.toString()).invoke(null) : clazz.newInstance()
    }

    void onMessage(Object payload, MessageContext messageContext) {
        if (!(payload instanceof Invocation)) {
            LOG.warn("Proxy actor {}: ignoring {} (not an invocation)", context.getSelf(), payload)
            return
        }
        Invocation invocation = (Invocation) payload
        ActorRef caller = messageContext.source
        Result result
        try {
            Method method = invocation.method.resolve()
            Object[] args = invocation.args.toArray()
            Class<?>[] types = method.getParameterTypes()
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof CallbackRef) args[i] = callbackStub(caller, types[i], (CallbackRef) args[i])
            }
            try {
                method.setAccessible(true)
            } catch (RuntimeException e) {
                // left as is: invoke reports it if access is really needed
            }
            result = new Result(invocation.id, (Serializable) method.invoke(delegate, args), null)
        } catch (InvocationTargetException e) {
            result = new Result(invocation.id, null, e.getCause())
        } catch (Exception e) {
            result = new Result(invocation.id, null, e)
        }
        if (caller == null) {
            LOG.warn("Proxy actor {}: no sender to answer {} to", context.getSelf(), invocation)
        } else {
            try {
                context.sendTo(caller, result)
            } catch (Exception e) {
                // e.g. a value or error that cannot be serialised: the caller still gets an answer
                LOG.warn("Proxy actor {}: could not send {}", context.getSelf(), result, e)
                context.sendTo(caller, new Result(invocation.id, null, new RuntimeException("Could not send the result of " + invocation.method + ": " + e)))
            }
        }
    }

    /** A local object of the parameter's (interface) type whose calls are sent back to the caller. */
    private Object callbackStub(ActorRef caller, Class<?> type, CallbackRef ref) {
        if (!type.isInterface()) throw new IllegalArgumentException("Callback parameter type " + type.getName() + " is not an interface")
        return Proxy.newProxyInstance(type.getClassLoader() ?: ProxyServiceActor.class.getClassLoader(), [type] as Class[], new InvocationHandler() {
            Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals": return proxy.is(args[0])
                        case "hashCode": return System.identityHashCode(proxy)
                        default: return "callback " + ref.id + " of " + caller
                    }
                }
                context.sendTo(caller, new CallbackInvocation(ref.id, new MethodRef(method), args != null ? Arrays.asList(args) : []))
                return defaultValue(method.getReturnType())
            }
        })
    }

    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) return null
        if (type == boolean.class) return false
        if (type == char.class) return (char) 0
        return 0.asType(type)
    }

    /** Loads by binary name, also accepting a canonical name of a nested class (Outer.Inner). */
    static Class<?> loadClass(String name) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader() ?: ProxyServiceActor.class.getClassLoader()
        String candidate = name
        while (true) {
            try {
                return Class.forName(candidate, true, loader)
            } catch (ClassNotFoundException e) {
                int dot = candidate.lastIndexOf('.')
                if (dot < 0) throw new ClassNotFoundException(name)
                candidate = candidate.substring(0, dot) + '$' + candidate.substring(dot + 1)
            }
        }
    }

    void resume(Serializable state) {
    }

    Serializable suspend() {
        return null
    }

    void terminate() {
    }

    /** A method named by its declaring class, name and parameter types. */
    static class MethodRef implements Serializable {
        private static final long serialVersionUID = 1L
        private static final Map<String, Class<?>> PRIMITIVES = [boolean, byte, char, short, int, long, float, double].collectEntries { [(it.getName()): it] }
        final String declaringClass
        final String name
        final List<String> parameterTypes

        MethodRef(Method method) {
            declaringClass = method.getDeclaringClass().getName()
            name = method.getName()
            parameterTypes = method.getParameterTypes().collect { Class<?> c -> c.getName() }
        }

        Method resolve() {
            Class<?>[] types = parameterTypes.collect { String t -> PRIMITIVES.get(t) ?: loadClass(t) } as Class[]
            return loadClass(declaringClass).getMethod(name, types)
        }

        String toString() { declaringClass + "." + name + parameterTypes }
    }

    /** Call of a method on the delegate; an argument may be a CallbackRef. */
    static class Invocation implements Serializable {
        private static final long serialVersionUID = 1L
        final String id
        final MethodRef method
        final List<Object> args

        Invocation(String id, MethodRef method, List<?> args) {
            this.id = id
            this.method = method
            this.args = new ArrayList<Object>(args)
        }

        String toString() { "Invocation($id: $method)" }
    }

    /** The answer to an Invocation: its return value, or what it threw. */
    static class Result implements Serializable {
        private static final long serialVersionUID = 1L
        final String invocationId
        final Serializable value
        final Throwable error

        Result(String invocationId, Serializable value, Throwable error) {
            this.invocationId = invocationId
            this.value = value
            this.error = error
        }

        String toString() { "Result($invocationId: ${error ?: value})" }
    }

    /** Stands for an object that stays with the caller, under an id the caller chose. */
    static class CallbackRef implements Serializable {
        private static final long serialVersionUID = 1L
        final String id

        CallbackRef(String id) {
            this.id = id
        }

        String toString() { "CallbackRef($id)" }
    }

    /** Call of a method on a caller's callback object. */
    static class CallbackInvocation implements Serializable {
        private static final long serialVersionUID = 1L
        final String callbackId
        final MethodRef method
        final List<Object> args

        CallbackInvocation(String callbackId, MethodRef method, List<?> args) {
            this.callbackId = callbackId
            this.method = method
            this.args = new ArrayList<Object>(args)
        }

        String toString() { "CallbackInvocation($callbackId: $method)" }
    }
}
