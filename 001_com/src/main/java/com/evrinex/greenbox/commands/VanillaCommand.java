package com.evrinex.greenbox.commands;

import com.evrinex.workflows.Response;

import java.io.OutputStream;

/**
 * A command that writes its result directly to an output stream.
 */
public interface VanillaCommand
    extends Command
{
/**
 * Variant of run whose output goes to os rather than into the response text.
 */
Response run(OutputStream os);
} // interface VanillaCommand
