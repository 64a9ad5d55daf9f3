/*
 * Opens the file passed as the file parameter with the desktop's default application. Windows uses
 * java.awt.Desktop directly, while other systems reach it by reflection and report a missing
 * Desktop class separately.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.apache.log4j.Logger;

public final class OpenFile extends DefaultExecutable {

	private static Logger log = Logger.getLogger(OpenFile.class); 
	
	public void performAction(Command command,CommandContext context) throws CommandException
	{
		File f=(File)context.getCommandParameter().getParameter("file");
		String osname=System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
		if (osname.startsWith("windows")) {
			try {
				// The canonical path is opened; a failure to resolve or open it, or a runtime
				// error from Desktop, is rethrown as CommandException.
				File canonicalFile = f.getCanonicalFile();
				log.info("open file " + canonicalFile.toString());
				Desktop.getDesktop().open(canonicalFile);
				context.commandFinished();
				return;
			} catch (IOException e) {
				throw new CommandException(e);
			} catch (RuntimeException e) {
				throw new CommandException(e.getMessage(), e);
			}
		}
		else {
			try {
				Class<?> desktopClass=Class.forName("java.awt.Desktop");
				Method getDesktop=desktopClass.getMethod("getDesktop");
				// getDesktop is static, so the object passed to invoke is ignored.
				Object desktop=getDesktop.invoke(desktopClass);
				// this is a check that the methods we want to call exist.
				desktopClass.getMethod("edit",File.class);
				Method open=desktopClass.getMethod("open",File.class);
				log.info("Using Java 6 Desktop "+f.toString());
				log.info("CanonicalFile: " + f.getCanonicalFile().toString());
				open.invoke(desktop,f.getCanonicalFile());
				context.commandFinished();
				return;
			} catch(ClassNotFoundException e) {
				log.error("Open file on non windows machines requires Java 6");
				throw new CommandException("Open file on non windows machines requires Java 6", e);
			} catch (Throwable t) {
				// Any other failure, including a missing edit or open method and errors raised
				// inside open, is wrapped with its message; for reflective calls that message is
				// usually null, with the real error kept as the cause.
				throw new CommandException(t.getMessage(),t);
			}
		}
		
	}
}
