/*
 * Filters an Ant build's console output down to the targets named in a comma-separated project
 * property, and buffers messages from every other target so they can be shown if something fails.
 * The first targetStarted reads that property and ends the JVM when it is missing. Each
 * targetStarted pushes the current suppress flag and recomputes it from the target name, and each
 * targetFinished pops it back, so nested targets restore the enclosing state. messageLogged either
 * prints a message or adds it to a buffer that is cleared at every target start. The error reports
 * print that buffer, so the stream setters must run before any event arrives.
 */
package com.gu.utils.ant;

import java.io.PrintStream;
import java.util.Stack;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildLogger;

public class AntBuildTargetFilterLogger implements BuildLogger
{
	/**
	 * The value is a list such as "compile,test", split on commas into two names; names are
	 * matched exactly, so any space around a comma stays part of the name.
	 */
	private static final String FILTER_TARGETS_PROPERTY_NAME = "com.gu.utils.ant.AntBuildTargetFilterLogger.filter";
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private static final String FILTER_TARGETS_DELIMITER = ",";
		
	private String[] unfilteredTargets;
	/**
	 * Starts true, so messages logged before the first target begins are buffered rather than
	 * printed.
	 */
	private boolean supressOutput = true;
	/**
	 * Holds one Boolean per enclosing target that is still running: the suppress flag in force
	 * when that target started.
	 */
	private Stack targetStack = new Stack();
	private boolean initialised = false;
	private int messageOutputLevel;
	private PrintStream outStream;
	private PrintStream errorStream;
	/**
	 * Header naming the current target, followed by any suppressed messages logged since it
	 * started.
	 */
	private StringBuffer lastTargetText = new StringBuffer();


	/**
	 * Done lazily because the project, and so the filter property, is only reachable through a
	 * build event; the flag keeps the work to the first target.
	 */
	private void initialise( BuildEvent event )
	{
		if( !initialised)
		{
			String targetList = event.getProject().getProperty( FILTER_TARGETS_PROPERTY_NAME );

			if( targetList == null || targetList.length() == 0)
			{
				errorStream.println( "No filter targets were specified, they must be specified on the command line when calling ant using the property " + FILTER_TARGETS_PROPERTY_NAME );
				// Ends the whole JVM, not just the build, so no target runs without a filter list.
				System.exit( 1 );
			}

			unfilteredTargets = targetList.split(FILTER_TARGETS_DELIMITER );
			initialised = true;
		}
	}



	public void setMessageOutputLevel(int level) 
	{
		this.messageOutputLevel = level;
	}


	// Can just ignore
	public void setEmacsMode(boolean emacsMode) {}


	public void setOutputPrintStream(PrintStream output) 
	{
		outStream = output;
	}


	public void setErrorPrintStream(PrintStream err) 
	{
		errorStream = err;
	}


	public void buildStarted(BuildEvent event){}


	public void buildFinished(BuildEvent event) 
	{
		if( event.getException() != null )
		{
			errorStream.println("Build finished with errors.");
			errorStream.println(event.getException().getMessage());
			errorStream.println(lastTargetText.toString() );
		}
	}


	public void targetStarted(BuildEvent event ) 
	{
		initialise( event );
		// Saved before the flag is recomputed so that targetFinished can put back the enclosing
		// target's setting.
		targetStack.push(new Boolean(supressOutput));

		String targetName = event.getTarget().getName();
		supressOutput = true;

		// Stops at the first match; the target is shown only when its name equals one of the
		// listed names.
		for( int i=0; i < unfilteredTargets.length && supressOutput; ++i)
		{
			if( targetName.equals( unfilteredTargets[i] ) )
			{
				supressOutput = false;
			}
		}

		lastTargetText.setLength( 0 );
		lastTargetText.append( "In target \"");
		lastTargetText.append( targetName );
		lastTargetText.append( "\":" );
		lastTargetText.append( LINE_SEPARATOR );
	}


	public void targetFinished(BuildEvent event ) 
	{
		// Failures in suppressed targets are not reported here; buildFinished prints the buffered
		// text if the failure ends the build.
		if( event.getException() != null && !supressOutput )
		{
			errorStream.println("Target \"" + event.getTarget().getName() +"\" finished with errors.");
			errorStream.println(event.getException().getMessage());
			errorStream.println(lastTargetText.toString() );
		}


		// Guards against a finish event arriving with no matching start, which would otherwise
		// make pop throw.
		if( targetStack.size() > 0)
		{
			Boolean b = (Boolean)targetStack.pop();
			supressOutput =  b.booleanValue();
		}
	}


	// Can just ignore
	public void taskStarted(BuildEvent event) {}


	public void taskFinished(BuildEvent event) 
	{
		if( event.getException() != null && !supressOutput)
		{
			errorStream.println("Target \"" + event.getTarget().getName() +"\", Task \"" + event.getTask().getTaskName() + "\" finished with errors.");
			errorStream.println(event.getException().getMessage());
			errorStream.println(lastTargetText.toString());
		}
	}


	public void messageLogged(BuildEvent event) 
	{
		// Ant priorities count down in importance from 0 (error), so with a level of 2 (info)
		// error, warning and info messages pass and verbose and debug ones are dropped.
		if( event.getPriority() <= messageOutputLevel )
		{
			if( !supressOutput )
			{
				// The literal message "[blank]" is printed as an empty line.
				if( event.getMessage().equals("[blank]") )
				{
					outStream.println();
				}
				else
				{
					outStream.println( event.getMessage() );
				}
			}
			else
			{
				lastTargetText.append( event.getMessage() );
				lastTargetText.append( LINE_SEPARATOR );
			}
		}
	}
}
