package com.evrinex.actions;

import com.evrinex.objects.IOObject;
import com.evrinex.util.Debug;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * A node that represents a discrete action.
 */
@SuppressWarnings("unchecked")
public abstract class Action extends Node
{
	/**
	 * Both arrays are cloned on construction. A null or empty input list makes accepts() always
	 * false.
	 */
	private final Class[] inputClasses, outputClasses;

	/**
	 * Constructs this object.
	 * @param id The ID of this Action.
	 * @param classes The valid IOObjects this Action can use.
	 * @param outputs The output types.
	 * @throws InstantiationException If the NodeFactory was unable to create
	 *                                this object.
	 */
	public Action(String id, Class[] classes, Class[] outputs)
		throws InstantiationException
	{
		super(id);
		inputClasses = classes==null?null:classes.clone();
		outputClasses = outputs==null?null:outputs.clone();
	}

	/**
	 * Determines if this Action supports an IOObject of the
	 * given type.
	 * @param classes The IOObject types to check.
	 */
	public final boolean accepts(Class[] classes)
	{
		if (inputClasses == null || inputClasses.length == 0) return false;
		if (classes == null || classes.length == 0) return false;
		for (int j = 0; j < classes.length; ++j)
		{
			if (classes[j] == null) continue;
			Method conversionMethod = null;
			try
			{
				conversionMethod = classes[j].getMethod("classConvertibleTo", new Class[] {Class.class});
			} catch (NoSuchMethodException nsme)
			{
				conversionMethod = null;
			}
			for (int i = 0; i < inputClasses.length; ++i)
			{
				if (inputClasses[i] == null) continue;
				
				if (inputClasses[i].equals(classes[j])) return true;
				
				if (conversionMethod != null)
				{
					try
					{
						Object result = conversionMethod.invoke(null, new Object[] {inputClasses[i]});
						if (!(result instanceof Boolean)) continue;
						Boolean booleanResult = (Boolean)result;
						if (!booleanResult.equals(Boolean.TRUE)) continue;
						return true;
					} catch (Exception e)
					{
						Debug.debug.severe("Action.accepts(): " +
							"Invoking the conversion method threw an exception.");
						Debug.debug.info(e.getMessage());
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the types of IOObject this Action returns.
	 * @return The types, or null if it doesn't make any IOObjects.
	 */
	public final Class[] getOutputClasses()
	{
		// Returns the stored array itself, so callers must not modify it.
		return outputClasses;
	}

	/**
	 * Runs this Action.
	 * @param vars The variables to use.
	 * @param input The input.
	 * @param del The workflow delegate.
	 * @return An output object, or null if no output is made.
	 */
	public final IOObject run(Map<String, Object> vars, IOObject input, WorkflowDelegate del)
	{
		//
		// If the input given to this action can be converted into a type
		// that the action can deal with, do it for the action.
		//
		// Don't do this if one of the contained classes can deal with the
		// type we are given.
		//
		IOObject tmp = input;
		// An exact class match anywhere in inputClasses wins, even if an earlier entry already
		// produced a conversion. Otherwise the first convertible type is used. Subclasses do not
		// count as exact matches. The output below follows the same rule.
		if (tmp != null && inputClasses != null)
		{
			IOObject altInput = null;
			boolean goodToGo = false;
			for (int i = 0; i < inputClasses.length; ++i)
			{
				if (tmp.getClass().equals(inputClasses[i]))
				{
					goodToGo = true;
					break;
				} else if (altInput == null && tmp.convertibleTo(inputClasses[i]))
				{
					altInput = tmp.convert(inputClasses[i]);
				}
			}
			if (!goodToGo && altInput != null)
			{
				tmp = altInput;
			}
		}

		IOObject result = runImpl(vars,tmp, del);
		// A null result, or an Action with no declared outputs, is returned unchanged.
		if (result == null || outputClasses == null) return result;

		boolean goodToGo = false;
		IOObject altResult = null;
		for (int i = 0; i < outputClasses.length; ++i)
		{
			if (result.getClass().equals(outputClasses[i]))
			{
				goodToGo = true;
				break;
			} else if (altResult == null &&
					result.convertibleTo(outputClasses[i]))
			{
				altResult = result.convert(outputClasses[i]);
			}
		}
		if (goodToGo || altResult == null) return result;
		return altResult;
	}

	/**
	 * Implemented by subclasses to run this action.
	 * @param vars The variables to use.
	 * @param input The input.
	 * @param del The delegate.
	 * @return An output object, or null if no output is made.
	 */
	protected abstract IOObject runImpl(Map<String,Object> vars,
										IOObject input,
										WorkflowDelegate del);
}
