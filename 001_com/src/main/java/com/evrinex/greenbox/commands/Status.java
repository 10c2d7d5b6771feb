package com.evrinex.greenbox.commands;

/**
 * Commands return different types of status. They are documented here.
 */
public class Status
{
	/** The command was a success. */
	public static final String SUCCESS = "Success";
	/** The job with the given ID does not exist.*/
	public static final String NO_SUCH_JOB = "NoSuchJob";
	/** The requested command is not known.*/
	public static final String NO_SUCH_COMMAND = "NoSuchCommand";
	/** The command failed for a reason specific to each command. */
	public static final String COMMAND_FAILED = "CommandFailed";
	/** The argument is invalid. */
	public static final String INVALID_ARGUMENT = "InvalidArgument";
	/** A required argument is absent. */
	public static final String ABSENT_ARGUMENT = "AbsentArgument";
	/** GreenBox is shutting down. */
	public static final String SHUTTING_DOWN = "ShuttingDown";
	/** A host could not be found. */
	public static final String UNKNOWN_HOST = "UnknownHost";
	/** An IO exception occurred. */
	public static final String IOEXCEPTION = "IOException";
	/** This command is deprecated. */
	public static final String DEPRECATED = "Deprecated";

/**
 * Holds constants only.
 */
private Status() {} // we shouldn't be able to instantiate this class
} // class Status
