/*
 * Generates the source of a small constants class in memory, compiles it with the system Java
 * compiler, and sends the compiled output into a fixed class directory. The source string reaches
 * the compilation task through JavaSourceFromString, while an anonymous ForwardingJavaFileManager
 * wraps each output file object in a MyJavaFileObject, whose openOutputStream decides where the
 * bytes land. Diagnostics are collected during the task and printed after it runs, followed by the
 * overall success flag.
 */
package packager;

import java.io.IOException;
import java.util.Arrays;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class LicenseCompiler {
	public static void main(String[] args) throws IOException {
		String className = "Licensee";
		String packageName = "util";
		String classDir = "/home/devuser/workspace/fileAdv/web/WEB-INF/classes";
		String licenseeName = "Jane Sample";
		String licenseeEmail = "jane.sample@mail.example";
		String afterConfigClass = "lanmebex.LanmeBexApplicationSpecific";

		StringBuilder code = new StringBuilder();
		// The package is written literally here and must agree with the "util" passed to
		// MyJavaFileObject below, because that value picks the output subdirectory.
		code.append("package util;");
		code.append("public class "+className +" {");
		// The values must not contain a double quote or backslash, since they are spliced into
		// Java string literals without escaping.
		code.append("public static final String NAME = \""+licenseeName+"\";");
		code.append("public static final String EMAIL = \""+licenseeEmail+"\";");
		code.append("public static final String APPLICATION_SPECIFIC_CLASS_NAME = \""+afterConfigClass+"\";");
		code.append("public static void main(String arg[]) { System.out.println(\"Licensed to \" + NAME + \" (\" + EMAIL + \")\");}");
		code.append("}");
		System.out.println(code.toString());
	    // getSystemJavaCompiler returns null on a runtime that ships no compiler, so this needs a
	    // JDK.
	    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
	    DiagnosticCollector<JavaFileObject> diagnostics =              new DiagnosticCollector<JavaFileObject>();
	    JavaFileObject file = new JavaSourceFromString(className, code.toString());
	    Iterable<? extends JavaFileObject> compilationUnits = Arrays.asList(file);
	    StandardJavaFileManager stdFileManager = compiler.getStandardFileManager(null, null, null);

	    JavaFileManager fileManager = new ForwardingJavaFileManager(stdFileManager) {
	        public JavaFileObject getJavaFileForOutput(JavaFileManager.
	                               Location location,
	                               String className,
	                               JavaFileObject.Kind kind,
	                               FileObject sibling) throws
	                               IOException {
	            JavaFileObject returnValue = super.getJavaFileForOutput(location, className, kind, sibling);
	            // Wrapping keeps the standard object's name, kind and URI, while MyJavaFileObject
	            // picks the destination file.
	            return new MyJavaFileObject(returnValue, "util", "/home/devuser/workspace/fileAdv/web/WEB-INF/classes");
	        }
	    };
	    // Implicitly uses JavaSourceFromString as input
	    JavaCompiler.CompilationTask task = compiler.getTask(null,
	            fileManager,
	            diagnostics,
	            null, null,
	            compilationUnits);
	    boolean success = task.call();
	    for (Diagnostic diagnostic : diagnostics.getDiagnostics()) {
			System.out.println("Diagnostic   ");
	    	System.out.println(diagnostic.getCode());
	    	System.out.println(diagnostic.getKind());
	    	System.out.println(diagnostic.getPosition());
	    	System.out.println(diagnostic.getStartPosition());
	    	System.out.println(diagnostic.getEndPosition());
	    	System.out.println(diagnostic.getSource());
	    	System.out.println(diagnostic.getMessage(null));
	    	 
		}
	    System.out.println("Success: " + success);
	}
}
