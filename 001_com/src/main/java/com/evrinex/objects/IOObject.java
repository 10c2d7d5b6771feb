/*
 * Contract for values that list the classes they can become, report whether a class is reachable
 * and perform the conversion.
 */
package com.evrinex.objects;

public interface IOObject
{
    @SuppressWarnings("unchecked")
    public boolean convertibleTo(Class otherClass);

    @SuppressWarnings("unchecked")
    public IOObject convert(Class otherClass);

    @SuppressWarnings("unchecked")
    public Class[] listClasses();
}
