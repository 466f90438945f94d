/*
 * Keeps a process-wide registry of server and client class-name pairs and translates type names
 * between the two sides. Map adds a pair only after checking that neither name is already used on
 * either side. The name lookups and the Has checks then search that list in order, matching a
 * plain name or the name followed by []. Strings, primitives, their wrappers, Date, BigDecimal and
 * single-level arrays of these need no pair and are returned unchanged. GetServerClass turns a
 * translated name into a Class, taking primitive names from a prebuilt map.
 */
package Communication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CommunicationClassMapping
{
    /**
     * Array names are recognised and built with this exact suffix, e.g. "Foo[]"; this is the
     * source-style spelling, not the "[L...;" form that Class.getName() gives for arrays.
     */
    public static final String ARRAY_BRACKETS = "[]";
    private static final String MAPPING_ERROR_MESSAGE = "Error: Name duplication of class mapping";

    /**
     * Pairs in registration order, searched linearly by every lookup; all static state here is
     * shared by every caller in the process.
     */
    private static final ArrayList<ClassMapping> __ClassMappings;
    /**
     * Names as Class.getName() spells them: keywords for primitives ("int") and fully qualified
     * names for the rest ("java.lang.Integer").
     */
    private static final ArrayList<String> __SimpleTypes = new ArrayList<String>();
    /**
     * Filled only with the eight primitive classes, keyed by keyword, for GetServerClass.
     */
    private static final HashMap<String, Class> __NameToClassMap;

    static
    {
        __SimpleTypes.add(String.class.getName());
        __SimpleTypes.add(long.class.getName());
        __SimpleTypes.add(short.class.getName());
        __SimpleTypes.add(int.class.getName());
        __SimpleTypes.add(byte.class.getName());
        __SimpleTypes.add(double.class.getName());
        __SimpleTypes.add(float.class.getName());
        __SimpleTypes.add(Date.class.getName());
        __SimpleTypes.add(BigDecimal.class.getName());
        __SimpleTypes.add(char.class.getName());
        __SimpleTypes.add(boolean.class.getName());

        __SimpleTypes.add(Long.class.getName());
        __SimpleTypes.add(Short.class.getName());
        __SimpleTypes.add(Integer.class.getName());
        __SimpleTypes.add(Byte.class.getName());
        __SimpleTypes.add(Double.class.getName());
        __SimpleTypes.add(Float.class.getName());
        __SimpleTypes.add(Character.class.getName());
        __SimpleTypes.add(Boolean.class.getName());

        __ClassMappings = new ArrayList<ClassMapping>();
        __NameToClassMap = new HashMap<String, Class>();
        // Class.forName does not load the simple types that are primitive
        for (Class type : new Class[]{long.class, short.class, int.class, byte.class, double.class, float.class, char.class, boolean.class})
            __NameToClassMap.put(type.getName(), type);
    }

    /**
     * Rejects the pair if either name already appears as a server or a client name in any existing
     * pair, so each name is unique across both sides and translation is unambiguous. E.g. after
     * Map("a.S", "c.C"), Map("c.C", "x") fails because c.C is already a client name. A rejected
     * pair leaves the list unchanged.
     */
    public static void Map(String serverName, String clientName) throws CommunicationException
    {
        for (ClassMapping classMapping : __ClassMappings)
        {
            if (classMapping.HostName().equals(serverName) || classMapping.RemoteName().equals(serverName))
                throw new CommunicationException(MAPPING_ERROR_MESSAGE + " - '" + serverName + "'");
            if (classMapping.RemoteName().equals(clientName) || classMapping.HostName().equals(clientName))
                throw new CommunicationException(MAPPING_ERROR_MESSAGE + " - '" + clientName + "'");
        }

        __ClassMappings.add(new ClassMapping(serverName, clientName));
    }

    /**
     * The first mapping whose client name equals the input, or equals it once a trailing [] is
     * removed, gives the server name with the same suffix. E.g. with the pair (srv.A, cli.A),
     * "cli.A[]" gives "srv.A[]". Only one array level is handled, so "cli.A[][]" gives null, as
     * does any name with no match.
     */
    public static String GetServerClassName(String clientClassName)
    {
        if (clientClassName == null || clientClassName.length() == 0)
            throw new IllegalArgumentException("clientClassName");

        String result = null;


        if (IsArrayOfSimpleType(clientClassName) || IsSimpleType(clientClassName))
        {
            result = clientClassName;
        } else
        {
            for (ClassMapping classMapping : __ClassMappings)
            {
                if (classMapping.RemoteName().equals(clientClassName))
                {
                    result = classMapping.HostName();
                    break;
                } else
                {
                    String arrayClassName = classMapping.RemoteName() + ARRAY_BRACKETS;
                    if (arrayClassName.equals(clientClassName))
                    {
                        result = classMapping.HostName() + ARRAY_BRACKETS;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Mirror of GetServerClassName, matching server names and returning client names, with the
     * same pass-through, [] handling and null when nothing matches.
     */
    public static String GetClientClassName(String serverClassName)
    {
        if (serverClassName == null || serverClassName.length() == 0)
            throw new IllegalArgumentException("serverClassName");

        String result = null;

        if (IsArrayOfSimpleType(serverClassName) || IsSimpleType(serverClassName))
        {
            result = serverClassName;
        } else
        {
            for (ClassMapping classMapping : __ClassMappings)
            {
                if (classMapping.HostName().equals(serverClassName))
                {
                    result = classMapping.RemoteName();
                    break;
                } else
                {
                    String arrayClassName = classMapping.HostName() + ARRAY_BRACKETS;
                    if (arrayClassName.equals(serverClassName))
                    {
                        result = classMapping.RemoteName() + ARRAY_BRACKETS;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Uses the same tests as GetServerClassName, so it is true exactly when that method would
     * return a non-null name for this input.
     */
    public static boolean HasClientClassName(String clientClassName)
    {
        if (clientClassName == null || clientClassName.length() == 0)
            throw new IllegalArgumentException("clientClassName");

        if (IsSimpleType(clientClassName) || IsArrayOfSimpleType(clientClassName))
            return true;
        for (ClassMapping classMapping : __ClassMappings)
        {
            String arrayClassMapping = classMapping.RemoteName() + ARRAY_BRACKETS;
            if (classMapping.RemoteName().equals(clientClassName) || arrayClassMapping.equals(clientClassName))
                return true;
        }

        return false;
    }

    /**
     * Mirror of HasClientClassName, true exactly when GetClientClassName would find a name.
     */
    public static boolean HasServerClassName(String serverClassName)
    {
        if (serverClassName == null || serverClassName.length() == 0)
            throw new IllegalArgumentException("serverClassName");

        if (IsSimpleType(serverClassName) || IsArrayOfSimpleType(serverClassName))
            return true;
        for (ClassMapping classMapping : __ClassMappings)
        {
            String arrayClassMapping = classMapping.HostName() + ARRAY_BRACKETS;
            if (classMapping.HostName().equals(serverClassName) || arrayClassMapping.equals(serverClassName))
                return true;
        }

        return false;
    }

    /**
     * Any Number subclass counts here, even one missing from the list, such as BigInteger, so this
     * overload can say true where the string overload says false for the same type's name.
     */
    public static boolean IsSimpleType(Class type)
    {
        if (type == null)
            throw new IllegalArgumentException("type");

        return Number.class.isAssignableFrom(type) || IsSimpleType(type.getName());
    }

    public static boolean IsSimpleType(String typeName)
    {
        if (typeName == null || typeName.length() == 0)
            throw new IllegalArgumentException("typeName");

        return __SimpleTypes.contains(typeName);
    }

    /**
     * Strips exactly one [] and tests the rest, so "int[]" is true and "int[][]" is false; names
     * in the "[I" form from Class.getName() don't end in [] and give false.
     */
    public static boolean IsArrayOfSimpleType(String typeName)
    {
        if (typeName == null || typeName.length() == 0)
            throw new IllegalArgumentException("typeName");

        if (!typeName.endsWith(ARRAY_BRACKETS))
            return false;

        typeName = typeName.substring(0, typeName.length() - 2);

        return IsSimpleType(typeName);
    }

    /**
     * True for reference types other than arrays, listed simple types, String and enums;
     * primitives fail because Object is not assignable from them. Only the name check is used, so
     * a Number subclass missing from the list, such as BigInteger, still counts as an object type.
     */
    public static boolean IsObjectType(Class type)
    {
        if (type == null)
            throw new IllegalArgumentException("type");

        return Object.class.isAssignableFrom(type) && !type.isArray() && !IsSimpleType(type.getName())
                && !String.class.isAssignableFrom(type) && !Enum.class.isAssignableFrom(type);
    }

    /**
     * Drops one trailing [] before translating, so it returns the element class, not an array
     * class: "cli.A[]" resolves to srv.A's Class. Primitive names come from the prebuilt map
     * because Class.forName can't load them; other names go to Class.forName, which throws if the
     * server name doesn't load. An unmapped client name throws ClassNotFoundException as well.
     */
    public static Class GetServerClass(String clientClassName) throws ClassNotFoundException
    {
        if (clientClassName == null || clientClassName.length() == 0)
            throw new IllegalArgumentException("clientClassName");

        if (clientClassName.endsWith(ARRAY_BRACKETS))
        {
            clientClassName = clientClassName.substring(0, clientClassName.length() - 2);
        }

        String className = CommunicationClassMapping.GetServerClassName(clientClassName);
        if (className == null)
            throw new ClassNotFoundException(clientClassName);

        return __NameToClassMap.containsKey(className) ? __NameToClassMap.get(className) : Class.forName(className);
    }
}
