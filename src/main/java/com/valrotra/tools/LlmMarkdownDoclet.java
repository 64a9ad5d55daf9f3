/*
 * Turns the elements that the javadoc tool hands over into Markdown files: one page per package
 * plus an index.md. The option processors set outputDir and mode, and run reads both. run then
 * resolves the doc-comment accessor, groups top-level public or protected types that pass
 * includeType by package, and renders each page through renderPackage, renderType,
 * renderExecutable and renderField. The fields env, docTrees and getDocCommentTreeMethod are set
 * at the start of run and read by every doc lookup helper, so those helpers rely on run having set
 * them first. A method without a doc comment of its own takes the comment of a method it
 * overrides, found by searching interfaces first and then superclasses.
 */
package com.valrotra.tools;

import com.sun.source.doctree.DeprecatedTree;
import com.sun.source.doctree.DocCommentTree;
import com.sun.source.doctree.DocTree;
import com.sun.source.doctree.EndElementTree;
import com.sun.source.doctree.EntityTree;
import com.sun.source.doctree.LinkTree;
import com.sun.source.doctree.LiteralTree;
import com.sun.source.doctree.ParamTree;
import com.sun.source.doctree.ReturnTree;
import com.sun.source.doctree.SeeTree;
import com.sun.source.doctree.SinceTree;
import com.sun.source.doctree.StartElementTree;
import com.sun.source.doctree.TextTree;
import com.sun.source.doctree.ThrowsTree;
import com.sun.source.doctree.UnknownBlockTagTree;
import com.sun.source.util.DocTrees;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.tools.Diagnostic;

import jdk.javadoc.doclet.Doclet;
import jdk.javadoc.doclet.DocletEnvironment;
import jdk.javadoc.doclet.Reporter;

/**
 * Generates Markdown API documentation from Javadoc for LLM consumption.
 *
 * <p>Supported Javadoc tags beyond standard Java ones:
 * <ul>
 *   {@code @llmexclude}  – skip this element from LLM docs (or package if in package-info)
 *   {@code @llminclude}  – include this type (or package) in whitelist mode
 *   {@code @llmhint}     – LLM hint
 *   {@code @llmexample}  – inline example code
 *   {@code @pitfall}     – common mistake
 * </ul>
 *
 * <p>Standard Javadoc tags used normally: {@code @see}, {@code @since}, {@code @deprecated},
 * {@code @apiNote}, {@code @implNote}.
 */
public class LlmMarkdownDoclet implements Doclet {

    /**
     * includeType reads this to decide inclusion, and run writes its lowercased name into the
     * index header.
     */
    private enum Mode { WHITELIST, BLACKLIST }

    /**
     * Relative path, so it resolves against the working directory unless the output-directory
     * option replaces it.
     */
    private Path outputDir = Path.of("docs/markdown");
    /**
     * With the default, a type appears only when it or its package carries an llminclude tag.
     */
    private Mode  mode     = Mode.WHITELIST;

    /**
     * The four fields below are left unset until init or run assigns them, and the rendering
     * helpers dereference them without checks.
     */
    private DocletEnvironment env;
    private DocTrees           docTrees;
    private Method             getDocCommentTreeMethod;
    private Reporter           reporter;

    // -------------------------------------------------------------------------
    // Doclet interface boilerplate
    // -------------------------------------------------------------------------

    @Override
    public void init(Locale locale, Reporter reporter) {
        // Kept so that run can report failures as diagnostics instead of throwing.
        this.reporter = reporter;
    }

    @Override
    public String getName() { return "LlmMarkdownDoclet"; }

    /**
     * Declares release 17 as the highest source level this doclet supports.
     */
    @Override
    public SourceVersion getSupportedSourceVersion() { return SourceVersion.RELEASE_17; }

    /**
     * Builds a new set on each call. Only the first two options change state; the rest let the
     * tool accept common standard-doclet flags, and their processors discard the arguments.
     */
    @Override
    public Set<? extends Option> getSupportedOptions() {
        Set<Option> opts = new HashSet<>();
        // Takes one argument and replaces outputDir with it.
        opts.add(simpleOption("", 1, Option.Kind.STANDARD,
            "Output directory", "<dir>",
            (option, args) -> { outputDir = Path.of(args.get(0)); return true; }));
        opts.add(simpleOption("-llmmode", 1, Option.Kind.STANDARD,
            "whitelist (default) or blacklist", "whitelist|blacklist",
            (option, args) -> {
                // Only the word blacklist, in any letter case, selects BLACKLIST. For example
                // "BlackList" gives BLACKLIST, while "white" or "x" both give WHITELIST.
                mode = "blacklist".equalsIgnoreCase(args.get(0))
                     ? Mode.BLACKLIST : Mode.WHITELIST;
                return true;
            }));
        // One-argument flags are accepted and their value is dropped; returning true tells the
        // tool the option was processed.
        for (String n : List.of("-doctitle","-windowtitle","-charset","-docencoding",
                "-keywords","-version","-author","-bottom","-top","-header","-footer",
                "-link","-linkoffline","-sourcepath"))
            opts.add(simpleOption(n, 1, Option.Kind.OTHER, "", "<ignored>",
                (option, args) -> true));
        // Zero-argument flags, accepted and ignored in the same way.
        for (String n : List.of("-notimestamp","-noqualifier","-quiet"))
            opts.add(simpleOption(n, 0, Option.Kind.OTHER, "", "",
                (option, args) -> true));
        return opts;
    }

    /**
     * Wraps the given values in an anonymous Option that closes over them, so each option answers
     * to exactly one name. process forwards the option name and its argument list to the
     * processor.
     */
    private Option simpleOption(String name, int argCount, Option.Kind kind,
                                String description, String parameters,
                                BiFunction<String, List<String>, Boolean> processor) {
        return new Option() {
            @Override public int      getArgumentCount() { return argCount; }
            @Override public String   getDescription()   { return description; }
            @Override public Option.Kind getKind()       { return kind; }
            @Override public List<String> getNames()     { return List.of(name); }
            @Override public String   getParameters()    { return parameters; }
            @Override public boolean  process(String o, List<String> a) { return processor.apply(o, a); }
        };
    }

    // -------------------------------------------------------------------------
    // Main entry point
    // -------------------------------------------------------------------------

    @Override
    public boolean run(DocletEnvironment environment) {
        // These must be stored before any rendering, because getDocCommentDirect and findDocInType
        // read them.
        this.env      = environment;
        this.docTrees = environment.getDocTrees();

        // Doc comments are read through a reflectively resolved getDocCommentTree(Element).
        try {
            // If getDocCommentTree(Element) cannot be resolved, run reports an error and returns
            // false before any directory or file is created.
            getDocCommentTreeMethod = DocTrees.class
                    .getMethod("getDocCommentTree", Element.class);
            getDocCommentTreeMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            reporter.print(Diagnostic.Kind.ERROR, "");
            return false;
        }

        try {
            // Creates missing parent directories as well, and does not fail when the directory
            // already exists.
            Files.createDirectories(outputDir);

            // Group included public/protected types by package
            Map<String, List<TypeElement>> byPackage = new TreeMap<>();
            // Nested types are skipped by the check below; renderType reaches them through their
            // enclosing type instead. The TreeMap orders packages by name, so pages appear in the
            // index in alphabetical order.
            for (TypeElement type : ElementFilter.typesIn(environment.getIncludedElements())) {
                if (!isPublicOrProtected(type)) continue;
                if (type.getEnclosingElement().getKind() != ElementKind.PACKAGE) continue;
                if (!includeType(type)) continue;
                // Within a package, types keep the order in which ElementFilter returned them.
                byPackage.computeIfAbsent(packageOf(type), k -> new ArrayList<>()).add(type);
            }

            StringBuilder index = new StringBuilder();
            index.append("# API Reference\n\n");
            // The header names the active mode in lower case, for example whitelist.
            index.append("").append(mode.name().toLowerCase()).append("`\n\n");
            index.append("## Packages\n\n");

            for (Map.Entry<String, List<TypeElement>> entry : byPackage.entrySet()) {
                String pkg      = entry.getKey();
                String filename = pkg + "";
                List<TypeElement> types = entry.getValue();

                index.append("").append(pkg).append("`](").append(filename).append(")\n\n");

                // The page is rendered before its index rows are built, because the line numbers
                // in those rows are searched for in this finished text.
                String pkgContent = renderPackage(pkg, types);
                // Compute class line numbers from the generated content first,
                // then build the index table so links are populated in one write.
                Map<String, Long> classLines = computeClassLines(pkgContent, types);
                index.append("| Type | Kind | ~Line | Description |\n|---|---|---|---|\n");
                for (TypeElement t : types) {
                    DocCommentTree doc = getDocComment(t);
                    // The description is the first sentence of the type's own comment with inline
                    // nodes converted. It stays empty when there is no comment or the first
                    // sentence is empty.
                    String desc = Optional.ofNullable(doc)
                        .filter(d -> !d.getFirstSentence().isEmpty())
                        .map(d -> d.getFirstSentence().stream().map(this::docTreeToString)
                                        .collect(Collectors.joining()).trim())
                        .orElse("");
                    // A name with no matching heading gets -1. Both lineStr and lineLink then fall
                    // back to a dash, since each checks lineNr > 0.
                    long lineNr = classLines.getOrDefault(t.getSimpleName().toString(), -1L);
                    String lineStr = lineNr > 0 ? String.valueOf(lineNr) : "-";
                    // The anchor joins the kind label and the lowercased simple name. For example,
                    // record Point gives #record-point and annotation type Marker gives
                    // #@interface-marker.
                    String headingAnchor = "#" + kindLabel(t)
                        + "-" + t.getSimpleName().toString().toLowerCase();
                    String lineLink = lineNr > 0
                        ? "[" + lineStr + "](" + filename + "" + lineNr + ")"
                        : "-";
                    index.append("").append(t.getSimpleName())
                         .append("`](").append(filename).append(headingAnchor).append(")")
                         .append(" | ").append(kindLabel(t)).append(" | ")
                         .append(lineLink).append(" | ")
                         .append(desc).append(" |\n");
                }
                index.append("\n");

                // Each package page is written after its index rows are appended. index.md is
                // written last, so an IOException partway through leaves some package pages but no
                // index.
                Files.writeString(outputDir.resolve(filename), pkgContent);
            }

            Files.writeString(outputDir.resolve("index.md"), index.toString());
            return true;

        } catch (IOException e) {
            // Any IOException from directory creation or from a write ends run with an error
            // diagnostic and a false result.
            reporter.print(Diagnostic.Kind.ERROR, "LlmMarkdownDoclet: " + e.getMessage());
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // Filtering
    // -------------------------------------------------------------------------

    /**
     * Returns true if this top-level type should be included in the docs.
     * Precedence: {@code @llmexclude} (class or package) always wins over everything.
     * In blacklist mode: include everything not excluded.
     * In whitelist mode: include only if {@code @llminclude} is on the class or package.
     */
    private boolean includeType(TypeElement type) {
        // Class-level @llmexclude wins over any include tag.
        if (hasDocTag(type, "llmexclude")) return false;

        // Package-level @llmexclude also wins: any class in a @llmexclude package is skipped.
        PackageElement pkg = packageElement(type);
        if (pkg != null && hasDocTag(pkg, "llmexclude")) return false;

        // Exclusion tags have already been checked above, so blacklist mode accepts everything
        // that is left.
        if (mode == Mode.BLACKLIST) return true;

        // Whitelist mode: require class-level @llminclude or package-level @llminclude.
        return hasDocTag(type, "llminclude")
            || (pkg != null && hasDocTag(pkg, "llminclude"));
    }

    /**
     * Returns true if a member should be included.
     * {@code @llmexclude} on an individual member always excludes it, in any mode.
     * {@code @llminclude} on an individual member has no effect — if its parent class
     * is included (via whitelist), all its non-excluded members are included.
     */
    private boolean includeMember(Element member) {
        // Only the member's own comment is checked. Inclusion of the enclosing type was settled by
        // includeType, and llminclude on a member is never read.
        return !hasDocTag(member, "llmexclude");
    }

    /** Returns true if the element's raw doc comment contains {@code @tagName}. */
    private boolean hasDocTag(Element el, String tagName) {
        // Reads only the element's own comment, not an inherited one. A failed reflective lookup
        // counts the same as no comment and gives false.
        DocCommentTree doc = getDocCommentDirect(el);
        if (doc == null) return false;
        // Only unknown block tags are compared, so standard tags never match, and the name is
        // compared without regard to case. For example, @LlmExclude counts as llmexclude.
        return doc.getBlockTags().stream().anyMatch(t ->
            t instanceof UnknownBlockTagTree ubt
            && ubt.getTagName().equalsIgnoreCase(tagName));
    }

    /**
     * Gives null for a nested type, whose enclosing element is a type rather than a package.
     */
    private PackageElement packageElement(TypeElement type) {
        return type.getEnclosingElement() instanceof PackageElement pe ? pe : null;
    }

    // -------------------------------------------------------------------------
    // Package page
    // -------------------------------------------------------------------------

    private String renderPackage(String pkg, List<TypeElement> types) {
        // Builds the whole page in order: title, package description, a quick table of the types,
        // then one section per type.
        StringBuilder sb = new StringBuilder();
        sb.append("# Package `").append(pkg).append("`\n\n");

        // Package-level description from package-info
        env.getIncludedElements().stream()
            .filter(el -> el.getKind() == ElementKind.PACKAGE)
            .map(el -> (PackageElement) el)
            .filter(pe -> pe.getQualifiedName().toString().equals(pkg))
            .findFirst()
            .ifPresent(pe -> {
                DocCommentTree pkgDoc = getDocCommentDirect(pe);
                if (pkgDoc != null) {
                    String pkgDesc = extractDescription(pkgDoc);
                    if (!pkgDesc.isEmpty()) sb.append(pkgDesc).append("\n\n");
                }
            });

        // Quick list
        sb.append("## Classes\n\n| Type | Kind | Description |\n|---|---|---|\n");
        // The same first-sentence description as in the index, but without line links.
        for (TypeElement t : types) {
            DocCommentTree doc = getDocComment(t);
            String desc = Optional.ofNullable(doc)
                .filter(d -> !d.getFirstSentence().isEmpty())
                .map(d -> d.getFirstSentence().stream().map(this::docTreeToString)
                                .collect(Collectors.joining()).trim())
                .orElse("");
            sb.append("").append(t.getSimpleName()).append("").append(kindLabel(t)).append("-")
              .append(t.getSimpleName().toString().toLowerCase()).append(")")
              .append(" | ").append(kindLabel(t)).append(" | ")
              .append(desc).append(" |\n");
        }
        sb.append("\n");

        // Top-level types start at heading level 2, so their headings begin with ##. Nested types
        // go two levels deeper through renderType's recursion.
        types.forEach(t -> sb.append(renderType(t, 2)).append(""));
        return sb.toString();
    }

    // -------------------------------------------------------------------------
    // Type section
    // -------------------------------------------------------------------------

    private String renderType(TypeElement type, int level) {
        // level sets three heading depths: h for the type itself, hh for its sections and hhh for
        // its members. For example, level 2 gives ## for the type, ### for sections and #### for
        // members.
        StringBuilder sb = new StringBuilder();
        String h   = "#".repeat(level);
        String hh  = "#".repeat(level + 1);
        String hhh = "#".repeat(level + 2);

        sb.append(h).append(" ").append(kindLabel(type))
          .append(" `").append(type.getSimpleName()).append("`\n\n");

        // Package and fully qualified name line
        sb.append("**Package:** `").append(packageOf(type)).append("");
        sb.append("")
          .append(type.getQualifiedName()).append("`\n\n");

        // Modifiers
        String mods = renderModifiers(type.getModifiers(), Set.of(Modifier.PUBLIC));
        if (!mods.isEmpty()) sb.append("**Modifiers:** `").append(mods).append("");

        // Inheritance line
        if (type.getKind() != ElementKind.INTERFACE
                && !type.getSuperclass().toString().equals("java.lang.Object")) {
            sb.append("**Extends:** `").append(type.getSuperclass()).append("");
        }
        if (!type.getInterfaces().isEmpty()) {
            sb.append("**Implements:** ").append(
                type.getInterfaces().stream().map(TypeMirror::toString)
                    .collect(Collectors.joining("`, `", "`", "`")))
                .append("  \n");
        }
        sb.append("\n");

        // Annotations (type-level)
        String typeAnn = renderAnnotations(type.getAnnotationMirrors());
        if (!typeAnn.isEmpty()) sb.append("**Annotations:** ").append(typeAnn).append("\n\n");

        // Description + block tags
        Optional.ofNullable(getDocComment(type)).ifPresent(doc -> {
            String desc = extractDescription(doc);
            if (!desc.isEmpty()) sb.append(desc).append("\n\n");
            renderSpecialTags(doc, sb);
        });

        // Enum constants
        if (type.getKind() == ElementKind.ENUM) {
            List<VariableElement> constants = ElementFilter
                .fieldsIn(type.getEnclosedElements()).stream()
                .filter(f -> f.getKind() == ElementKind.ENUM_CONSTANT)
                .toList();
            if (!constants.isEmpty()) {
                sb.append(hh).append(" Enum Constants\n\n");
                sb.append("| Constant | Description |\n|---|---|\n");
                for (VariableElement c : constants) {
                    DocCommentTree doc = getDocComment(c);
                    String desc = Optional.ofNullable(doc)
                        .filter(d -> !d.getFirstSentence().isEmpty())
                        .map(d -> d.getFirstSentence().stream().map(this::docTreeToString)
                                        .collect(Collectors.joining()).trim())
                        .orElse("");
                    sb.append("| `").append(c.getSimpleName()).append("")
                      .append(desc).append(" |\n");
                }
                sb.append("\n");
            }
        }

        // Constructors
        List<ExecutableElement> ctors = ElementFilter
            .constructorsIn(type.getEnclosedElements()).stream()
            .filter(this::isPublicOrProtected)
            .filter(this::includeMember)
            .toList();
        if (!ctors.isEmpty()) {
            sb.append(hh).append(" Constructors\n\n");
            for (ExecutableElement c : ctors) sb.append(renderExecutable(c, type, hhh));
        }

        // Methods (static first, then instance)
        List<ExecutableElement> allMethods = ElementFilter
            .methodsIn(type.getEnclosedElements()).stream()
            .filter(this::isPublicOrProtected)
            .filter(this::includeMember)
            .toList();
        List<ExecutableElement> staticMethods = allMethods.stream()
            .filter(m -> m.getModifiers().contains(Modifier.STATIC)).toList();
        List<ExecutableElement> instanceMethods = allMethods.stream()
            .filter(m -> !m.getModifiers().contains(Modifier.STATIC)).toList();

        if (!staticMethods.isEmpty()) {
            sb.append(hh).append(" Static Methods\n\n");
            for (ExecutableElement m : staticMethods) sb.append(renderExecutable(m, type, hhh));
        }
        if (!instanceMethods.isEmpty()) {
            sb.append(hh).append(" Methods\n\n");
            for (ExecutableElement m : instanceMethods) sb.append(renderExecutable(m, type, hhh));
        }

        // Fields (not listed for enums)
        if (type.getKind() != ElementKind.ENUM) {
            List<VariableElement> fields = ElementFilter
                .fieldsIn(type.getEnclosedElements()).stream()
                .filter(this::isPublicOrProtected)
                .filter(this::includeMember)
                .toList();
            if (!fields.isEmpty()) {
                sb.append(hh).append(" Fields\n\n");
                for (VariableElement f : fields) sb.append(renderField(f, hhh));
            }
        }

        // Nested types
        List<TypeElement> nested = ElementFilter
            .typesIn(type.getEnclosedElements()).stream()
            .filter(this::isPublicOrProtected)
            .filter(this::includeMember)
            .toList();
        if (!nested.isEmpty()) {
            sb.append(hh).append(" Nested Types\n\n");
            for (TypeElement t : nested) sb.append(renderType(t, level + 2));
        }

        return sb.toString();
    }

    // -------------------------------------------------------------------------
    // Executable (method / constructor)
    // -------------------------------------------------------------------------

    private String renderExecutable(ExecutableElement el, TypeElement owner, String heading) {
        // Builds one member section: a signature heading, annotations, declared throws, the
        // description, a parameter table, the returns and throws tags, and the custom tags.
        StringBuilder sb = new StringBuilder();

        // Signature line
        String mods = renderModifiers(el.getModifiers(), Set.of(Modifier.PUBLIC));
        // A constructor is shown under its owner's qualified name and has no return type.
        String name = el.getKind() == ElementKind.CONSTRUCTOR
            ? owner.getQualifiedName().toString()
            : el.getSimpleName().toString();
        String returnType = el.getKind() == ElementKind.CONSTRUCTOR
            ? "" : el.getReturnType() + " ";
        // Parameter annotations are written without backticks, because the whole signature already
        // sits inside one code span. For example, an annotated parameter renders as @Nullable
        // String name.
        String params = el.getParameters().stream()
            .map(p -> {
                String ann = renderAnnotationsInline(p.getAnnotationMirrors());
                return (ann.isEmpty() ? "" : ann + " ") + p.asType() + " " + p.getSimpleName();
            })
            .collect(Collectors.joining(", "));

        sb.append(heading).append(" `");
        if (!mods.isEmpty()) sb.append(mods).append(" ");
        sb.append(returnType).append(name).append("(").append(params).append("");

        // Annotations
        String methodAnn = renderAnnotations(el.getAnnotationMirrors());
        if (!methodAnn.isEmpty()) sb.append("**Annotations:** ").append(methodAnn).append("  \n");

        // Checked exceptions declared
        if (!el.getThrownTypes().isEmpty()) {
            sb.append("**Throws:** ").append(el.getThrownTypes().stream()
                .map(t -> "`" + t + "`")
                .collect(Collectors.joining(", "))).append("\n\n");
        }

        // Javadoc
        DocCommentTree doc = getDocComment(el);
        // The Inherited prefix is added when the found comment is not the same object as a fresh
        // direct lookup. For example, this happens when the direct lookup is null and
        // findInheritedDoc supplied a comment from an overridden method.
        boolean inherited = doc != null && doc != getDocCommentDirect(el);
        if (doc != null) {
            String desc = extractDescription(doc);
            if (!desc.isEmpty()) {
                if (inherited) sb.append("*Inherited:* ");
                sb.append(desc).append("\n\n");
            }

            // @param table
            List<ParamTree> paramTags = getTagsOfType(doc, ParamTree.class);
            if (!paramTags.isEmpty()) {
                sb.append("| Parameter | Type | Description |\n|---|---|---|\n");
                for (VariableElement p : el.getParameters()) {
                    String pDesc = paramTags.stream()
                        .filter(pt -> pt.getName().toString().equals(p.getSimpleName().toString()))
                        .map(pt -> inlineText(pt.getDescription()))
                        .findFirst().orElse("");
                    sb.append("| `").append(p.getSimpleName()).append("")
                      .append(p.asType()).append("")
                      .append(pDesc).append(" |\n");
                }
                sb.append("\n");
            }

            // @return
            getTagsOfType(doc, ReturnTree.class).stream().findFirst().ifPresent(r ->
                sb.append("**Returns:** `").append(el.getReturnType()).append("")
                  .append(inlineText(r.getDescription())).append("\n\n"));

            // @throws
            List<ThrowsTree> throwsTags = getTagsOfType(doc, ThrowsTree.class);
            for (ThrowsTree t : throwsTags) {
                sb.append("**Throws** `").append(t.getExceptionName())
                  .append("").append(inlineText(t.getDescription())).append("\n");
            }
            if (!throwsTags.isEmpty()) sb.append("\n");

            // Custom block tags
            renderSpecialTags(doc, sb);
        }

        return sb.toString();
    }

    // -------------------------------------------------------------------------
    // Field
    // -------------------------------------------------------------------------

    private String renderField(VariableElement field, String heading) {
        // Renders a field heading with its modifiers other than public, its type, its name and any
        // compile-time constant value, followed by annotations, the description and custom tags.
        StringBuilder sb = new StringBuilder();
        String mods = renderModifiers(field.getModifiers(), Set.of(Modifier.PUBLIC));
        sb.append(heading).append(" `");
        if (!mods.isEmpty()) sb.append(mods).append(" ");
        sb.append(field.asType()).append(" ").append(field.getSimpleName()).append("`");
        // getConstantValue is non-null only for compile-time constants, and its toString is
        // printed as it is. For example, a String constant "abc" is rendered as abc without
        // quotes.
        if (field.getConstantValue() != null) {
            sb.append(" = `").append(field.getConstantValue()).append("`");
        }
        sb.append("\n\n");

        String ann = renderAnnotations(field.getAnnotationMirrors());
        if (!ann.isEmpty()) sb.append("**Annotations:** ").append(ann).append("  \n\n");

        DocCommentTree doc = getDocComment(field);
        if (doc != null) {
            String desc = extractDescription(doc);
            if (!desc.isEmpty()) sb.append(desc).append("\n\n");
            renderSpecialTags(doc, sb);
        }
        return sb.toString();
    }

    // -------------------------------------------------------------------------
    // Block tags
    // -------------------------------------------------------------------------

    private void renderSpecialTags(DocCommentTree doc, StringBuilder sb) {
        // Walks the block tags in source order. Unknown tags are matched by exact, case-sensitive
        // name, unlike hasDocTag. llmexclude and llminclude fall through to the default branch, so
        // they are never printed.
        for (DocTree tag : doc.getBlockTags()) {
            // Custom block tags
            if (tag instanceof UnknownBlockTagTree ubt) {
                String content = inlineText(ubt.getContent());
                switch (ubt.getTagName()) {
                    case "pitfall" ->
                        sb.append("").append(content).append("\n\n");
                    case "llmhint" ->
                        sb.append("").append(content).append("\n\n");
                    case "llmexample" ->
                        sb.append("**Example:**\n").append(content).append("\n\n");
                    case "apiNote" ->
                        sb.append("").append(content).append("\n\n");
                    case "implNote" ->
                        sb.append("").append(content).append("\n\n");
                    default -> {} // ignore other unknown tags
                }
            }
            // @see
            if (tag instanceof SeeTree st) {
                // All reference nodes of one @see tag are joined with no separator into a single
                // code span.
                List<?> refs = st.getReference();
                sb.append("**See also:** `")
                  .append(refs.stream().map(Object::toString).collect(Collectors.joining()))
                  .append("`\n\n");
            }
            // @since
            if (tag instanceof SinceTree st) {
                // The @since body is printed in italics.
                sb.append("*Since: ").append(inlineText(st.getBody())).append("*\n\n");
            }
            // @deprecated
            if (tag instanceof DeprecatedTree dt) {
                sb.append("").append(inlineText(dt.getBody())).append("\n\n");
            }
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /**
     * Returns the Javadoc for {@code el}.
     * For methods without their own doc comment, searches implemented interfaces and then
     * the superclass for the doc comment of an overridden method.
     */
    private DocCommentTree getDocComment(Element el) {
        // The element's own comment is returned when it exists. Otherwise only methods and
        // constructors search further up the hierarchy, while types and fields give null.
        DocCommentTree direct = getDocCommentDirect(el);
        if (direct != null) return direct;
        return el instanceof ExecutableElement em ? findInheritedDoc(em) : null;
    }

    /** Access {@code DocTrees.getDocCommentTree(Element)} via the obtained Method handle. */
    private DocCommentTree getDocCommentDirect(Element el) {
        try {
            // Any exception from the reflective call is turned into null, which every caller
            // treats as no comment.
            return (DocCommentTree) getDocCommentTreeMethod.invoke(docTrees, el);
        } catch (Exception e) {
            return null;
        }
    }

    /** Searches interfaces then superclass for the first non-null inherited doc tree. */
    private DocCommentTree findInheritedDoc(ExecutableElement method) {
        // Checks the owner's direct interfaces in declaration order first, then its superclass,
        // and the first comment found wins.
        TypeElement owner = (TypeElement) method.getEnclosingElement();

        // Interfaces first
        for (TypeMirror iface : owner.getInterfaces()) {
            DocCommentTree result = findDocInType(method, iface);
            if (result != null) return result;
        }
        // Then superclass, skipping java.lang.Object
        TypeMirror superClass = owner.getSuperclass();
        // A direct superclass of Object is skipped, so Object's methods never supply inherited
        // text. For an interface owner, getSuperclass returns a NoType; findDocInType then fails
        // to find an element for it and returns null.
        if (superClass != null && !superClass.toString().equals("java.lang.Object")) {
            return findDocInType(method, superClass);
        }
        return null;
    }

    /**
     * Looks for a method in typeMirror that the given method overrides and returns its comment. If
     * that method has no comment, the search moves up from that method's own owner. If this type
     * declares no such method, the search continues depth-first through this type's interfaces and
     * then its superclass.
     */
    private DocCommentTree findDocInType(ExecutableElement method, TypeMirror typeMirror) {
        // asElement gives null for a NoType, such as an interface's superclass, and that ends the
        // search along this path.
        TypeElement typeEl = (TypeElement) env.getTypeUtils().asElement(typeMirror);
        if (typeEl == null) return null;
        for (ExecutableElement candidate :
                ElementFilter.methodsIn(typeEl.getEnclosedElements())) {
            // The override check uses the original method's class as context. For example,
            // Foo.run() is checked against Runnable.run() as seen from Foo.
            if (env.getElementUtils().overrides(
                    method, candidate, (TypeElement) method.getEnclosingElement())) {
                DocCommentTree doc = getDocCommentDirect(candidate);
                // If the candidate itself inherits, recurse up the chain
                return doc != null ? doc : findInheritedDoc(candidate);
            }
        }
        // Not declared in this type: go on up to its own interfaces, then its superclass
        for (TypeMirror iface : typeEl.getInterfaces()) {
            DocCommentTree result = findDocInType(method, iface);
            if (result != null) return result;
        }
        TypeMirror superClass = typeEl.getSuperclass();
        return superClass.toString().equals("java.lang.Object") ? null : findDocInType(method, superClass);
    }

    /**
     * Converts the full body (the first sentence plus the rest, without block tags) node by node,
     * joins it and trims the ends.
     */
    private String extractDescription(DocCommentTree doc) {
        return doc.getFullBody().stream()
            .map(this::docTreeToString)
            .collect(Collectors.joining())
            .trim();
    }

    private String docTreeToString(DocTree tree) {
        if (tree instanceof TextTree tt) return tt.getBody();

        if (tree instanceof LiteralTree lt) {
            return lt.getKind() == DocTree.Kind.CODE
                ? "`" + lt.getBody().getBody() + "`"
                : lt.getBody().getBody();
        }
        if (tree instanceof LinkTree lt) {
            return "`" + lt.getReference() + "`";
        }
        // HTML start and end tags are dropped.
        if (tree instanceof StartElementTree || tree instanceof EndElementTree) {
            return "";
        }
        // Isolated HTML entities (&lt; &gt; &amp;): decode. Drop any others.
        if (tree instanceof EntityTree et) {
            // For example, &lt;T&gt; becomes <T>. Every other named or numeric entity is removed
            // entirely.
            return switch (et.getName().toString()) {
                case "lt"  -> "<";
                case "gt"  -> ">";
                case "amp" -> "&";
                default    -> "";
            };
        }
        // Fallback: the node's own string form
        String s = tree.toString();
        return s;
    }

    /**
     * Converts a node list the same way as extractDescription and trims the result; block tags use
     * it for their content.
     */
    private String inlineText(List<? extends DocTree> trees) {
        return trees.stream().map(this::docTreeToString).collect(Collectors.joining()).trim();
    }

    /**
     * Keeps the block tags that are instances of the given class, in source order; the result is
     * an unmodifiable list.
     */
    private <T extends DocTree> List<T> getTagsOfType(DocCommentTree doc, Class<T> type) {
        return doc.getBlockTags().stream()
            .filter(type::isInstance)
            .map(type::cast)
            .toList();
    }

    /**
     * The same label is used for headings, index anchors and the pattern in computeClassLines, so
     * changing a label here changes all three together.
     */
    private String kindLabel(TypeElement type) {
        return switch (type.getKind()) {
            case INTERFACE       -> "interface";
            case ENUM            -> "enum";
            case ANNOTATION_TYPE -> "@interface";
            case RECORD          -> "record";
            default              -> "class";
        };
    }

    /**
     * The kept keywords are sorted alphabetically rather than in Java's usual order. For example,
     * protected, static and final come out as final protected static.
     */
    private String renderModifiers(Set<Modifier> modifiers, Set<Modifier> skip) {
        return modifiers.stream()
            .filter(m -> !skip.contains(m))
            .map(Modifier::toString)
            .sorted()
            .collect(Collectors.joining(" "));
    }

    /**
     * Shows only the simple name of each annotation, without its arguments, each in its own code
     * span, separated by spaces.
     */
    private String renderAnnotations(List<? extends AnnotationMirror> anns) {
        return anns.stream()
            .map(a -> "`@" + a.getAnnotationType().asElement().getSimpleName() + "`")
            .collect(Collectors.joining(" "));
    }

    /**
     * The same names without backticks, for use inside a signature that is already one code span.
     */
    private String renderAnnotationsInline(List<? extends AnnotationMirror> anns) {
        return anns.stream()
            .map(a -> "@" + a.getAnnotationType().asElement().getSimpleName())
            .collect(Collectors.joining(" "));
    }

    /**
     * Private and package-private elements fail this test, and every listing in the doclet uses it
     * as the first filter.
     */
    private boolean isPublicOrProtected(Element el) {
        return el.getModifiers().contains(Modifier.PUBLIC)
            || el.getModifiers().contains(Modifier.PROTECTED);
    }

    /**
     * Scans generated Markdown lines for type section headings and returns a map
     * from simple type name to 1-based line number.
     */
    private Map<String, Long> computeClassLines(String content, List<TypeElement> types) {
        // Splitting with limit -1 keeps trailing empty strings, so the array has one entry per
        // line of the page, and i + 1 turns the index into a 1-based line number. matches tests
        // the whole line, and a later match for the same simple name replaces an earlier one.
        Map<String, Long> result = new HashMap<>();
        String[] lines = content.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            for (TypeElement t : types) {
                String name = t.getSimpleName().toString();
                // Match the type's section heading: "<kind> `Name`..."
                if (line.matches("" + kindLabel(t) + " `" + name + "`.*")) {
                    result.put(name, (long)(i + 1));
                }
            }
        }
        return result;
    }

    /**
     * For a nested type, whose enclosing element is a type, the fallback is returned, and
     * renderType's Package line shows that fallback for nested sections.
     */
    private String packageOf(TypeElement type) {
        return type.getEnclosingElement() instanceof PackageElement pkg
            ? pkg.getQualifiedName().toString() : "";
    }
}
