package com.obviro.infrastructure.persistence;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedOptions;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.ExecutableType;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.type.TypeVisitor;
import javax.lang.model.util.SimpleTypeVisitor6;
import javax.persistence.Entity;
import javax.tools.Diagnostic;
import javax.tools.FileObject;
import javax.tools.StandardLocation;

/**
 * Compile time scanner that indexes entities per product. Index items are aggregated
 * into the index file, which is read at runtime to list the available entities per product.
 */
@SupportedSourceVersion(SourceVersion.RELEASE_6)
@SupportedOptions({
        "product", "prefix", "dependencies", "noschema", "excludes"
})
//what annotations this handler is interested in
@SupportedAnnotationTypes({
        "javax.persistence.Entity"
})
public class EntityIndexer extends AbstractProcessor {
    // Shared with IndexReader, which finds every copy of this resource on the runtime class path.
    static final String OUTPUT_FILE =
            "META-INF/annotations/" + Entity.class.getName();

    private String product;
    private String prefix;
    private String dependencies;
    private boolean noschema;
    private Set<String> entityTypes = new HashSet<String>();
    private Set<String> excludes;

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment env) {
        // The final round carries no new elements; the filer opens the index once, so it is
        // written then, with the entities of every round.
        if (env.processingOver()) {
            //persist the result
            writeIndex();
            return false;
        }

        product = processingEnv.getOptions().get("product");
        prefix = processingEnv.getOptions().get("prefix");
        dependencies = processingEnv.getOptions().get("dependencies");
        // Any value starting with "true" counts, so "trueX" also sets it; an absent option means
        // false.
        noschema = processingEnv.getOptions().get("noschema") != null &&
                processingEnv.getOptions().get("noschema").startsWith("true");
        processingEnv.getMessager().printMessage(
                Diagnostic.Kind.NOTE, "noschema = " + noschema);

        processExcludes();

        if (product != null) {
            processingEnv.getMessager().printMessage(
                    Diagnostic.Kind.NOTE, "Indexing entities for " + product);
        }

        for (TypeElement type : annotations) {
            for (Element element : env.getElementsAnnotatedWith(type)) {
                processClass(element);
            }
        }

        // Returning false leaves the Entity annotation unclaimed, so other processors still see
        // it.
        return false;
    }

    private void processExcludes() {
        // Any value builds the set, a single name as well; no option leaves excludes null.
        if (processingEnv.getOptions().get("excludes") != null) {
            excludes = new HashSet<String>();
            for (String e : processingEnv.getOptions().get("excludes").split(",")) {
                processingEnv.getMessager().printMessage(
                        Diagnostic.Kind.NOTE, "Excluding from Schema: " + e);
                excludes.add(e);
            }
        }
    }

    /**
     * Process entity classes
     *
     * @param element
     */
    private void processClass(Element element) {
        // An entity without a no-argument constructor is reported as an ERROR, which fails the
        // compilation, and is not indexed.
        if (classContainNoArgsConstructor(element)) {
            // The binary name writes nested classes as Outer$Inner, the form Class.forName
            // accepts.
            String className = processingEnv.getElementUtils()
                    .getBinaryName((TypeElement) element).toString();
            entityTypes.add(className);
            processingEnv.getMessager().printMessage(
                    Diagnostic.Kind.NOTE, "Indexed entity " + className);

        } else {
            processingEnv.getMessager().printMessage(
                    Diagnostic.Kind.ERROR, "Entity " + element + " requires a no argument constructor");
        }
    }

    /**
     * Verify if passed element has a no args constructor
     *
     * @param element
     * @return true in case passed element has no args constructor
     */
    private boolean classContainNoArgsConstructor(Element element) {
        // A class with no declared constructor still lists its implicit default constructor here,
        // so it passes.
        for (Element subelement : element.getEnclosedElements()) {
            if (subelement.getKind() == ElementKind.CONSTRUCTOR) {
                TypeMirror mirror = subelement.asType();
                if (mirror.accept(noArgsVisitor, null)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Only constructor types are passed in, and they are always executable types, so the default
    // null result is never unboxed.
    private static final TypeVisitor<Boolean, Void> noArgsVisitor = new SimpleTypeVisitor6<Boolean, Void>() {
        @Override
        public Boolean visitExecutable(ExecutableType t, Void v) {
            return t.getParameterTypes().isEmpty();
        }
    };

    /**
     * Write out the indexed content per product.
     */
    private void writeIndex() {
        //read existing content from the index file and append any new content
        try {
            // Names from an index already in the class output are kept, so an incremental build
            // that compiles only some entities does not lose the others. Any failure to read,
            // including a missing file, leaves just this run's names.
            FileObject in = processingEnv.getFiler().getResource(
                    StandardLocation.CLASS_OUTPUT, "", OUTPUT_FILE);
            ObjectInputStream ois = new ObjectInputStream(in.openInputStream());
            try {
                // Only the entity names are carried over; product and the other fields always come
                // from this run's options.
                entityTypes.addAll((Set<String>) ois.readObject());
            } finally {
                ois.close();
            }

        } catch (Exception ignore) {
            //expected in case the file does not exist, just ignore
        }
        //persist the new index file per product
        try {
            FileObject out = processingEnv.getFiler().createResource(
                    StandardLocation.CLASS_OUTPUT, "", OUTPUT_FILE);
            OutputStream os = out.openOutputStream();
            try {
                // This write order is the file format that IndexReader.read reads back: entities,
                // product, prefix, the raw dependencies string, noschema, then excludes.
                ObjectOutputStream oos = new ObjectOutputStream(os);
                oos.writeObject(entityTypes);
                oos.writeObject(product);
                oos.writeObject(prefix);
                oos.writeObject(dependencies);
                oos.writeObject(noschema);
                oos.writeObject(excludes);

                oos.flush();
            } finally {
                os.close();
            }
        } catch (IOException e) {
            // Reported as an ERROR, so a failed write fails the build.
            processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, e.toString());
        }
    }
}
