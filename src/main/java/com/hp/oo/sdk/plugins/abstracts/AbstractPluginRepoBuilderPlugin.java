package com.hp.oo.sdk.plugins.abstracts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactNotFoundException;
import org.apache.maven.artifact.resolver.filter.ScopeArtifactFilter;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Exclusion;
import org.apache.maven.model.Model;
import org.apache.maven.model.building.ModelBuildingRequest;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.project.DefaultProjectBuildingRequest;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.ProjectBuilder;
import org.apache.maven.project.ProjectBuildingException;
import org.apache.maven.project.ProjectBuildingRequest;
import org.codehaus.plexus.component.repository.ComponentDependency;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;
import org.codehaus.plexus.util.StringUtils;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.impl.ArtifactResolver;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.resolution.ArtifactResolutionException;
import org.eclipse.aether.resolution.ArtifactResult;

public abstract class AbstractPluginRepoBuilderPlugin extends AbstractMojo {

    private String localRepoPath;
    private String excludedLib;

    /**
     * All maps are keyed by group:artifact:type:version, for example "org.foo:bar:jar:1.0".
     */
    private Map<String, Artifact> preResolvedArtifacts = new HashMap<>();
    private Map<String, Set<String>> projectDependencyExclusions = new HashMap<>();
    private Map<String, Artifact> resolvedArtifactsAndDependencies = new HashMap<>();
    /**
     * Cycle guard for the recursive walk below one top-level component dependency.
     */
    private Map<String, Artifact> inProgressResolvedArtifacts = new HashMap<>();

    /**
     * A TreeSet keeps the files sorted by path and without duplicates, so the copy order is
     * stable.
     */
    private Set<File> files = new TreeSet<>();

    private MavenXpp3Reader reader = new MavenXpp3Reader();

    private ArtifactFactory artifactFactory;
    private ArtifactResolver artifactResolver;
    private ProjectBuilder projectBuilder;
    private RepositorySystemSession repositorySession;

    private ArtifactRepository localRepository;
    private List<ArtifactRepository> remoteRepositories;

    //=========================================================================================
    // abstract methods implemented by the concrete plugin
    //=========================================================================================
    protected abstract MavenSession getMavenSession();


    /**
     * This is the main method of this plugin which orchestrates the execution of this plugin
     *
     * @throws MojoExecutionException
     * @throws MojoFailureException
     */
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        // Every checked failure is wrapped into a MojoExecutionException; runtime exceptions pass
        // through unchanged.
        try {

            // Init all the needed components to resolve the artifacts
            initResolvingComponents();

            //first of all, resolve the plugin classpath.
            // this means resolve its artifacts and dependencies.
            resolvePluginClasspath();

            // Finally, create the repo (copy the files to destination path)
            List<File> copiedArtifacts = new ArrayList<>();
            // Read from the user properties. Resolution still runs without it; only the copy is
            // skipped and zero artifacts are reported.
            String destination = (String) getMavenSession().getUserProperties().get("destination");
            if(isEmpty(destination)){
                getLog().error("Plugin repo will not be created since [destination] parameter is not defined.");
            } else {
                copiedArtifacts = createRepo();
            }

            //print the repo content
            printRepo(copiedArtifacts);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new MojoExecutionException("Failed to build repo", ex);
        }
    }

    /**
     * Init all the needed components to resolve the artifacts
     * @throws ComponentLookupException
     */
    private void initResolvingComponents() throws ComponentLookupException {
        artifactFactory = getMavenSession().getContainer().lookup(ArtifactFactory.class);
        artifactResolver = getMavenSession().getContainer().lookup(ArtifactResolver.class);
        projectBuilder = getMavenSession().getContainer().lookup(ProjectBuilder.class);
        repositorySession = getMavenSession().getRepositorySession();
        localRepository = getMavenSession().getLocalRepository();
        remoteRepositories = getMavenSession().getCurrentProject().getRemoteArtifactRepositories();
        // Base path for all the path rewriting in getArtifactFile, createRepo and printRepo.
        localRepoPath = localRepository.getBasedir();
    }

    /**
     * Print title in the console with
     * a fancy design.
     * @param title
     */
    private void printTitle(String title){
        // Titles are logged at debug level only.
        getLog().debug("");
        getLog().debug("\t"+title+":");
        getLog().debug("\t------------------------");
    }

    /**
     * Print the repo content by path
     * @param copiedArtifacts
     */
    private void printRepo(List<File> copiedArtifacts) {
        printTitle("Repository content list");
        for (File file : copiedArtifacts) {
            // Files that are not regular files are shown as NOT_FOUND; the local repo prefix is
            // removed for readability.
            getLog().debug((file.isFile() ? "\t[ADDED] " : "\t[NOT_FOUND] ") +
                    file.getAbsolutePath().replace(localRepoPath, ""));
        }

        // print if there are any excluded files as well
        if (excludedLib != null) {
            File skippedFiles = new File(excludedLib);
            if(skippedFiles.exists()){
                logSkippedFiles(skippedFiles.toPath());
            }
        }

        getLog().info("");
        getLog().info("\t"+copiedArtifacts.size()+" artifacts were copied successfully !");
        getLog().info("");
    }

    /**
     * Print the list of the skipped files
     * found under the excluded lib folder.
     * @param skippedFiles
     */
    private void logSkippedFiles(Path skippedFiles) {
        try {
            Files.walkFileTree(skippedFiles, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    getLog().debug("\t[SKIPPED] " + File.separator + skippedFiles.relativize(file));
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolve the plugin classpath
     *
     * @throws Exception
     */
    protected void resolvePluginClasspath() throws Exception {

        PluginDescriptor pluginDescriptor = (PluginDescriptor) getPluginContext().get("pluginDescriptor");

        //resolve the exclusions
        projectDependencyExclusions = getDependencyExclusions(pluginDescriptor);

        //convert the component dependency list to a component dependency map by (coords:version)
        preResolvedArtifacts = convertPreResolvedArtifactsListToMap();

        // resolve the plugin artifact and its pom dependencies
        for (Artifact artifact : resolvePlugin(pluginDescriptor)) {
            resolvedArtifactsAndDependencies.put(getArtifactCoordsWithOutClassifier(artifact), artifact);
            files.add(getArtifactFile(artifact));
        }

        // resolve the dependency artifact and its pom component dependencies
        printTitle("Component Dependency list");
        for (ComponentDependency dependency : pluginDescriptor.getDependencies()) {
            // Built in the same group:artifact:type:version form as
            // getArtifactCoordsWithOutClassifier, so lookups in both maps match.
            String coords = dependency.getGroupId() + ":" + dependency.getArtifactId() + ":" + dependency.getType() + ":" + dependency.getVersion();

            //in case this artifact wasn't resolved
            if (!resolvedArtifactsAndDependencies.containsKey(coords)) {
                Artifact artifact;

                // in case this artifact wasn't resolved as pre-resolved artifact
                if (!preResolvedArtifacts.containsKey(coords)) {
                    getLog().debug(coords+" was not pre resolved artifact and added to the list");
                    artifact = artifactFactory.createArtifact(dependency.getGroupId(), dependency.getArtifactId(),
                            dependency.getVersion(), "", dependency.getType());

                    setFileToArtifact(artifact);
                    files.add(artifact.getFile());
                } else {
                    getLog().debug(coords+" is pre resolved artifact and added to the list");
                    artifact = preResolvedArtifacts.get(coords);
                    files.add(getArtifactFile(artifact));
                }

                // The cycle guard is reset for each top-level dependency. Artifacts finished under
                // an earlier one are caught by resolvedArtifactsAndDependencies instead.
                inProgressResolvedArtifacts = new HashMap<>();
                for (Artifact artifactDependency : resolveArtifactDependencies(artifact,
                        getProjectDependencyExclusions(artifact), 0)) {
                    resolvedArtifactsAndDependencies.put(getArtifactCoordsWithOutClassifier(artifactDependency), artifactDependency);
                    files.add(getArtifactFile(artifactDependency));
                }
                // The component dependency is recorded only after its subtree is walked.
                // resolveArtifactDependencies returns nothing for coords already in this map, so
                // recording it first would skip its dependencies.
                resolvedArtifactsAndDependencies.put(coords, artifact);
            } else {
                getLog().debug(coords+" is already resolved as an artifact");
            }
        }
    }

    /**
     * Extract the exclusion of the specific artifact
     * by artifact_coords:version (GAT:V)
     * @param artifact
     * @return
     */
    private Set<String> getProjectDependencyExclusions(Artifact artifact) {
        Set<String> artifactExclusions = new HashSet<>();
        List<String> dependencyTrail = artifact.getDependencyTrail();

        //in case the artifact is not dependency, only pom artifact.
        if (dependencyTrail == null || dependencyTrail.size() == 0) {
            return artifactExclusions;
        }


        //find the dependency tail list and collect exclusions for each dependency
        for (String coords : dependencyTrail) {
            // Trail entries may carry a classifier, which is stripped so they match the four-part
            // keys of projectDependencyExclusions.
            if (hasClassifier(coords)) {
                coords = getArtifactCoordWithoutClassifier(coords);
            }
            if (projectDependencyExclusions.get(coords) != null) {
                artifactExclusions.addAll(projectDependencyExclusions.get(coords));
            }
        }
        return artifactExclusions;
    }

    /**
     * Collect the exclusions of the plugin artifact
     * and return it as a map by artifact_coords:version (GAT:V)
     * @param pluginDescriptor
     * @return
     */
    private Map<String, Set<String>> getDependencyExclusions(PluginDescriptor pluginDescriptor) {
        String sourcePom = calculatePluginPomPath(pluginDescriptor.getPluginArtifact());
        Map<String, Set<String>> projectDependencyExclusions = new HashMap<>();
        List<Dependency> projectDependencies = getDependenciesFromPom(sourcePom);

        //In case no dependencies
        if (projectDependencies == null) {
            return projectDependencyExclusions;
        }

        //iterate on them, and create a map
        for (Dependency projectDependency : projectDependencies) {
            if (projectDependency.getExclusions() != null && projectDependency.getExclusions().size() > 0) {
                // Matches on groupId and artifactId only and takes the first hit. Dependencies
                // that are not plugin artifacts get no entry.
                Artifact artifact = getArtifactFromDependency(pluginDescriptor.getArtifacts(), projectDependency);

                if (artifact == null) {
                    continue;
                }
                Set<String> dependencyExclusions = new HashSet<>();
                for (Exclusion exclusion : projectDependency.getExclusions()) {
                    dependencyExclusions.add(getExclusionKey(exclusion.getGroupId(), exclusion.getArtifactId()));
                }
                // Keyed by full coords of the plugin artifact; values are group:artifact keys,
                // the form removeExcludedDependencies checks.
                projectDependencyExclusions.put(getArtifactCoordsWithOutClassifier(artifact), dependencyExclusions);
            }
        }
        return projectDependencyExclusions;
    }

    /**
     * Read dependencies from real pom of
     * the artifact in the local .m2 repo.
     * @param pomPath
     * @return
     */
    private List<Dependency> getDependenciesFromPom(String pomPath) {
        try (FileReader pomReader = new FileReader(pomPath)) {
            // MavenXpp3Reader reads the raw pom, so exclusions inherited from parents or managed
            // elsewhere are not seen.
            Model model = reader.read(pomReader);
            return model.getDependencies();
        } catch (Exception e) {
            getLog().debug("Could not find pom for resolving exclusions for: " + pomPath, e);
            return null;
        }
    }

    /**
     * Given a list of artifacts and dependency
     * try to find if this artifact  has exists in the list
     * @param artifacts
     * @param projectDependency
     * @return
     */
    private Artifact getArtifactFromDependency(List<Artifact> artifacts, Dependency projectDependency) {
        String groupId = projectDependency.getGroupId();
        String artifactId = projectDependency.getArtifactId();

        if (artifacts != null) {
            for (Artifact artifact : artifacts) {
                if (artifact.getGroupId().equals(groupId) && artifact.getArtifactId().equals(artifactId)) {
                    return artifact;
                }
            }
        }
        return null;
    }


    /**
     * calculate the artifact pom path located in the local repo
     * this can be used in order to find the artifact dependencies
     * @param artifact
     * @return
     */
    private String calculatePluginPomPath(Artifact artifact) {
        String jarRelativePath = localRepository.pathOf(artifact);
        String jarFullPath = localRepoPath + File.separator + jarRelativePath;
        // Only a ".jar" path becomes a pom path. Example: ".../bar/1.0/bar-1.0.jar" becomes
        // ".../bar-1.0.pom". A path without ".jar" is returned unchanged.
        return jarFullPath.replace(".jar", ".pom");
    }


    /**
     * Given a specific groupId and artifactId we
     * calculate a key out of it so we can use it as a map key
     * @param groupId
     * @param artifactId
     * @return
     */
    private String getExclusionKey(String groupId, String artifactId) {
        return groupId + ":" + artifactId;
    }

    /**
     * Find the given artifact file and put it as
     * artifact file path in order to retrieve it later.
     *
     * @param artifact
     * @throws ArtifactResolutionException
     */
    private void setFileToArtifact(Artifact artifact) throws ArtifactResolutionException {
        String localPath = this.localRepository.pathOf(artifact);
        File artifactFile = new File(this.localRepository.getBasedir(), localPath);
        // The local repo is checked first, so a remote request is made only when the file is
        // absent.
        if (artifactFile.exists()) {
            artifact.setFile(artifactFile);
        } else {
            // The type is passed to Aether as the extension, with the classifier. The lookup uses
            // the project's plugin repositories, and a failure throws ArtifactResolutionException.
            org.eclipse.aether.artifact.Artifact aetherArtifact = new DefaultArtifact(artifact.getGroupId(),
                    artifact.getArtifactId(), artifact.getClassifier(), artifact.getType(), artifact.getVersion());
            List<RemoteRepository> repositories = getMavenSession().getCurrentProject().getRemotePluginRepositories();
            ArtifactRequest artifactRequest = new ArtifactRequest(aetherArtifact, repositories, null);
            ArtifactResult artifactResult = artifactResolver.resolveArtifact(this.repositorySession, artifactRequest);
            artifact.setFile(artifactResult.getArtifact().getFile());
        }
    }

    /**
     * Convert a list of the pre resolved artifacts
     * to a map keyed by coords, for constant time lookup.
     *
     * @return
     * @throws FileNotFoundException
     */
    private Map<String, Artifact> convertPreResolvedArtifactsListToMap() throws FileNotFoundException {
        printTitle("Pre Resolved Artifacts list");
        Map<String, Artifact> preResolvedArtifacts = new HashMap<>();
        List<Artifact> artifacts = ((PluginDescriptor) getPluginContext().get("pluginDescriptor")).getArtifacts();
        for (Artifact artifact : artifacts) {
            getLog().debug(artifact.getGroupId()+":"+artifact.getArtifactId()+":"+artifact.getType()+":"+artifact.getVersion());
            preResolvedArtifacts.put(getArtifactCoordsWithOutClassifier(artifact), artifact);
        }
        return preResolvedArtifacts;
    }

    /**
     * Resolve the artifact and its pom
     *
     * @param pluginDescriptor
     * @return
     * @throws Exception
     */
    private Set<Artifact> resolvePlugin(PluginDescriptor pluginDescriptor) throws Exception {
        Set<Artifact> resolvedArtifacts = new HashSet<>();
        resolvedArtifacts.add(pluginDescriptor.getPluginArtifact());

        // The plugin artifact is the jar, so its pom is created separately. A pom cannot be built
        // without its parents, so those are collected as well.
        Artifact pluginPomArtifact = artifactFactory.createArtifact(
                pluginDescriptor.getPluginArtifact().getGroupId(),
                pluginDescriptor.getPluginArtifact().getArtifactId(),
                pluginDescriptor.getPluginArtifact().getVersion(), "", "pom");
        setFileToArtifact(pluginPomArtifact);
        resolvedArtifacts.add(pluginPomArtifact);
        MavenProject pluginPomProject = createMavenProject(pluginPomArtifact);

        // Resolve the parent pom artifacts of the plugin itself
        resolvedArtifacts.addAll(resolveParentPoms(pluginPomProject));

        return resolvedArtifacts;
    }

    /**
     * Fetch the artifact file by artifact
     * and the local repo path
     * @param artifact
     * @return
     * @throws FileNotFoundException
     */
    private File getArtifactFile(Artifact artifact) throws FileNotFoundException {
        File artifactFile;
        // A file outside the local repo is mapped to its local repo layout path. createRepo can
        // only rebuild paths by replacing localRepoPath.
        if (artifact.getFile().getAbsolutePath().startsWith(localRepoPath)) {
            artifactFile = artifact.getFile();
        } else {
            String pathFileFromLocal = parsePathFileFromLocalRepo(artifact.getGroupId(), artifact.getArtifactId(), artifact.getVersion(), getExtensionFile(artifact.getFile()));
            artifactFile = new File(pathFileFromLocal);
        }
        // A missing file aborts the build; execute wraps the exception into a
        // MojoExecutionException.
        if (!artifactFile.exists()) {
            getLog().error(artifactFile.getAbsolutePath() + " doesn't exist");
            throw new FileNotFoundException(artifactFile.getAbsolutePath() + " doesn't exist");
        }
        return artifactFile;

    }

    /**
     * Resolve the dependency artifacts and its parent pom
     * @param theProject
     * @param artifactExclusions
     * @return
     * @throws ArtifactResolutionException
     * @throws ArtifactNotFoundException
     * @throws ProjectBuildingException
     * @throws MojoExecutionException
     */
    private Set<Artifact> resolveDependencyArtifacts(MavenProject theProject, Set<String> artifactExclusions, int depth)
            throws ArtifactResolutionException, ArtifactNotFoundException, ProjectBuildingException, MojoExecutionException {
        Set<Artifact> resolvedArtifacts = new HashSet<>();


        // ScopeArtifactFilter("runtime") keeps compile and runtime scoped dependencies only.
        // Import-scope boms from dependencyManagement are added separately because they are not
        // regular dependencies.
        Set<Artifact> artifacts = theProject.createArtifacts(this.artifactFactory, null, new ScopeArtifactFilter("runtime"));
        artifacts.addAll(getImportScopeArtifacts(theProject));

        artifacts = removeExcludedDependencies(artifacts, artifactExclusions);

        for (Artifact artifact : artifacts) {

            // The file is set on every artifact, already resolved ones included, because all of
            // them are returned below and callers read getFile().
            setFileToArtifact(artifact);

            String coords = getArtifactCoordsWithOutClassifier(artifact);
            // Already resolved coords are still returned, but their dependencies are not walked
            // again.
            if (!resolvedArtifactsAndDependencies.containsKey(coords)) {
                resolvedArtifacts.addAll(resolveArtifactDependencies(artifact, artifactExclusions, depth));
            }

        }
        resolvedArtifacts.addAll(artifacts);
        return resolvedArtifacts;
    }


    /**
     * Exclude uninterested dependencies
     * by given the exclusion map that we have.
     * @param artifacts
     * @param artifactExclusions
     * @return
     */
    private Set<Artifact> removeExcludedDependencies(Set<Artifact> artifacts, Set<String> artifactExclusions) {
        if (artifactExclusions == null || artifactExclusions.size() == 0) {
            return artifacts;
        }
        Iterator<Artifact> iterator = artifacts.iterator();
        while (iterator.hasNext()) {
            Artifact artifact = iterator.next();
            if (artifactExclusions.contains(getExclusionKey(artifact.getGroupId(), artifact.getArtifactId()))) {
                // Removes from the given set itself, which is then returned.
                iterator.remove();
            }
        }

        return artifacts;
    }

    /**
     * Get all the import artifacts
     * ( when the artifact scope is 'import')
     * @param theProject
     * @return
     * @throws ArtifactResolutionException
     */
    private Set<Artifact> getImportScopeArtifacts(MavenProject theProject)
            throws ArtifactResolutionException {

        Set<Artifact> artifacts = new HashSet<>();

        // The original model is read, so its values are not interpolated. Group and version
        // therefore go through resolveProperty.
        if (theProject.getOriginalModel().getDependencyManagement() != null) {
            List<Dependency> dependencies = theProject.getOriginalModel().getDependencyManagement().getDependencies();

            for (Dependency dependency : dependencies) {

                if ((dependency.getScope() != null) && (dependency.getScope().equalsIgnoreCase("import"))) {
                    Properties properties = theProject.getProperties();

                    String resolvedGroup = resolveProperty(dependency.getGroupId(), properties);
                    String resolvedVersion = resolveProperty(dependency.getVersion(), properties);

                    // project.groupId and project.version are not entries in the project properties,
                    // so they are taken from the project directly.
                    if (dependency.getGroupId().equals("${project.groupId}")) {
                        resolvedGroup = theProject.getGroupId();
                    }
                    if (dependency.getVersion().equals("${project.version}")) {
                        resolvedVersion = theProject.getVersion();
                    }

                    Artifact artifact = artifactFactory.createArtifact(resolvedGroup, dependency.getArtifactId(), resolvedVersion, dependency.getScope(), dependency.getType());
                    setFileToArtifact(artifact);
                    artifacts.add(artifact);
                }
            }
        }

        return artifacts;
    }

    /**
     * If we find a property mapping within the key 'value'
     * then we try to find it in the property table by property key
     * @param key
     * @param properties
     * @return
     */
    private String resolveProperty(String key, Properties properties) {
        String value = key;
        // Only a value that begins with "${" is looked up. Example: "${foo.version}" becomes the
        // property foo.version, or null if it is undefined. "1.${minor}" is returned unchanged.
        if (key.startsWith("${")) {
            value = key.replace("${", "");
            value = value.replace("}", "");
            value = properties.getProperty(value);
        }
        return value;
    }


    /**
     * Calculate the indentation for
     * better printing structure
     * @param depth
     * @return
     */
    private String getIndentation(int depth) {
        // Example: depth 2 gives "|  |  | +- ". Depth 0 gives an empty prefix.
        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < depth; j++) {
            sb.append("|  ");
        }
        if (depth > 0) {
            sb.append("| +- ");
        }
        return sb.toString();
    }

    /**
     * Resolve artifact dependencies of
     * the given artifact
     * @param artifact
     * @param artifactExclusions
     * @return
     * @throws ArtifactResolutionException
     * @throws ArtifactNotFoundException
     * @throws ProjectBuildingException
     * @throws MojoExecutionException
     */
    private Set<Artifact> resolveArtifactDependencies(Artifact artifact, Set<String> artifactExclusions, int depth)
            throws ArtifactResolutionException, ArtifactNotFoundException, ProjectBuildingException, MojoExecutionException {
        Set<Artifact> resolvedArtifacts = new HashSet<>();

        // NOTE: This will include version in coords
        String coords = getArtifactCoordsWithOutClassifier(artifact);

        getLog().debug(getIndentation(depth) + coords);

        if (!inProgressResolvedArtifacts.containsKey(coords)
                && !resolvedArtifactsAndDependencies.containsKey(coords)) {

            // Exclusions are taken from this artifact's own pom and added to the inherited ones.
            // They then apply to its whole subtree.
            Set<String> newExclusions = getNewExclusions(artifact, artifactExclusions);

            // Marked before the recursion below, so a dependency cycle back to this artifact stops
            // at the check above.
            inProgressResolvedArtifacts.put(coords, artifact);

            Artifact pomArtifact = artifactFactory.createArtifact(artifact.getGroupId(),
                    artifact.getArtifactId(), artifact.getVersion(), "", "pom");

            MavenProject pomProject = createMavenProject(pomArtifact);
            resolvedArtifacts.add(pomArtifact);
            resolvedArtifacts.addAll(resolveParentPoms(pomProject));

            resolvedArtifacts.addAll(resolveDependencyArtifacts(pomProject, newExclusions, depth + 1));
        }
        return resolvedArtifacts;
    }

    /**
     * Extract the exclusion from
     * the artifact new exclusion arise
     * @param artifact
     * @param artifactExclusions
     * @return
     */
    private Set<String> getNewExclusions(Artifact artifact, Set<String> artifactExclusions) {
        // Union of the inherited exclusions and every exclusion declared on any dependency in the
        // artifact's pom. A missing or unreadable pom adds nothing.
        Set<String> newExclusions = new HashSet<>(artifactExclusions);
        String sourcePom = calculatePluginPomPath(artifact);
        List<Dependency> projectDependencies = getDependenciesFromPom(sourcePom);
        if (projectDependencies != null) {
            for (Dependency projectDependency : projectDependencies) {
                if (projectDependency.getExclusions() != null && projectDependency.getExclusions().size() > 0) {
                    for (Exclusion exclusion : projectDependency.getExclusions()) {
                        newExclusions.add(getExclusionKey(exclusion.getGroupId(), exclusion.getArtifactId()));
                    }
                }
            }
        }
        return newExclusions;
    }

    /**
     * Create a maven project, we use this as a pom dependency project
     * @param artifact
     * @return
     * @throws ProjectBuildingException
     */
    private MavenProject createMavenProject(Artifact artifact) throws ProjectBuildingException {
        ProjectBuildingRequest projectBuildingRequest = new DefaultProjectBuildingRequest();
        projectBuildingRequest.setRepositorySession(repositorySession);
        projectBuildingRequest.setLocalRepository(localRepository);
        projectBuildingRequest.setRemoteRepositories(remoteRepositories);
        // System properties are passed on for interpolation and profile activation while the pom
        // is built.
        projectBuildingRequest.setSystemProperties(getMavenSession().getSystemProperties());
        // Minimal validation and no plugin processing keep pom building lenient and free of plugin
        // resolution.
        projectBuildingRequest.setValidationLevel(ModelBuildingRequest.VALIDATION_LEVEL_MINIMAL);
        projectBuildingRequest.setProcessPlugins(false);
        return projectBuilder.build(artifact, projectBuildingRequest).getProject();
    }

    /**
     * Resolve the parent pom artifact of the artifact itself.
     * This is done by traversing the parent pom of the given
     * project (artifact)
     * @param pomProject
     * @return
     * @throws ArtifactResolutionException
     * @throws ArtifactNotFoundException
     * @throws ProjectBuildingException
     * @throws MojoExecutionException
     */
    private Set<Artifact> resolveParentPoms(MavenProject pomProject)
            throws ArtifactResolutionException, ArtifactNotFoundException, ProjectBuildingException, MojoExecutionException {
        Set<Artifact> resolvedArtifacts = new HashSet<>();
        MavenProject parentProject = pomProject.getParent();
        // Walks up to the root parent; each parent's import-scope boms are collected along the
        // way.
        while (parentProject != null) {
            Artifact pomArtifact = artifactFactory.createArtifact(parentProject.getGroupId(),
                    parentProject.getArtifactId(), parentProject.getVersion(), "", "pom");
            setFileToArtifact(pomArtifact);
            resolvedArtifacts.add(pomArtifact);
            resolvedArtifacts.addAll(getImportScopeArtifacts(parentProject));
            parentProject = parentProject.getParent();
        }
        return resolvedArtifacts;
    }


    /**
     * Return artifact coords ( group:artifact:type:version )
     * @param artifact
     * @return
     */
    private String getArtifactCoordsWithOutClassifier(Artifact artifact) {
        return artifact.getGroupId() + ":" + artifact.getArtifactId() + ":" + artifact.getType() + ":" + artifact.getVersion();
    }

    /**
     * Create a same structure as getArtifactCoordsWithOutClassifier
     * but from a Dependency.
     * @param dependency
     * @return
     */
    private String getDependencyCoordsWithOutClassifier(Dependency dependency) {
        return dependency.getGroupId() + ":" + dependency.getArtifactId() + ":" + dependency.getType() + ":" + dependency.getVersion();
    }

    /**
     * fetch the file extension
     * @param file
     * @return
     */
    private String getExtensionFile(File file) {
        // A project's own pom.xml is not named by repo layout, so it maps to "pom". Anything else
        // takes the text after the last dot of the whole path.
        return file.getName().equals("pom.xml") ? "pom" : substringAfterLast(file.getPath(), ".");
    }



    //=========================================================================================
    // string helpers
    //=========================================================================================
    private boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    private String substringAfterLast(String str, String separator) {
        if (isEmpty(str)) {
            return str;
        }
        if (isEmpty(separator)) {
            return "";
        }
        int pos = str.lastIndexOf(separator);
        // A separator at the very end yields "". Example: "bar-1.0.jar" gives "jar", "bar." gives
        // "".
        if (pos == -1 || pos == (str.length() - separator.length())) {
            return "";
        }
        return str.substring(pos + separator.length());
    }

    /**
     * Parse the local repo file relative to the local repo path.
     * @param groupId
     * @param artifactId
     * @param version
     * @param type
     * @return
     */
    private String parsePathFileFromLocalRepo(String groupId, String artifactId, String version, String type) {
        // Uses "/" as the separator. Example: ("org.foo", "bar", "1.0", "jar") gives localRepoPath
        // + "/org/foo/bar/1.0/bar-1.0.jar".
        return localRepoPath + "/" + groupId.replace('.', '/') + "/" + artifactId + "/" +
                version + "/" + artifactId + "-" + version + "." + type;
    }

    /**
     * Create the repo by copying all the related files
     * to the destination path.
     * @return
     * @throws IOException
     */
    private List<File> createRepo() throws IOException {
        // excludedLib is only set here, so printRepo lists skipped files only after createRepo has
        // run. Without a destination it stays null and nothing is listed.
        excludedLib = (String) getMavenSession().getUserProperties().get("excludedLib");
        File destFolder = new File((String) getMavenSession().getUserProperties().get("destination"));
        if (!destFolder.isDirectory()) {
            getLog().info("Destination folder is not exist and will be created: " + destFolder);
            destFolder.mkdirs();
        }

        List<File> copiedArtifacts = new ArrayList<>();
        for (File file : files) {
            //skip files that already exist under the excluded lib folder
            if(excludedLib!=null && new File(file.getAbsolutePath().replace(localRepoPath, excludedLib)).isFile()){
                continue;
            }
            // The target path is built by swapping the local repo prefix for the destination
            // folder, so the repo layout below it is kept as is.
            File destination = new File(file.getAbsolutePath().replace(localRepoPath, destFolder.getAbsolutePath()));
            // This also creates an empty folder with the file's own name. REPLACE_EXISTING on the
            // next line lets the copy replace that empty folder with the file.
            destination.mkdirs();
            Files.copy(file.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The source file is recorded, not the copy; printRepo strips localRepoPath from these
            // paths.
            copiedArtifacts.add(file);
        }
        return copiedArtifacts;
    }

    private boolean hasClassifier(String coord) {
        // Four or more colons means group:artifact:type:classifier:version; the plain four-part
        // key has only three.
        return StringUtils.countMatches(coord, ":") >= 4;
    }

    private String getArtifactCoordWithoutClassifier(String coord) {
        // Cuts the classifier out of a five-part trail entry: the text from the third colon up to
        // the fourth is removed. Example: "g:a:jar:sources:1.0" drops ":sources" and becomes
        // "g:a:jar:1.0", the key format used by projectDependencyExclusions.
        return coord.replace(coord.substring(ordinalIndexOfChar(coord, ':', 3),
                ordinalIndexOfChar(coord, ':', 4)), "");
    }

    /**
     * Returns the index of the ordinal-th occurrence of the character, counting from 1, or -1 for
     * null or too few occurrences. Example: ("g:a:jar:src:1.0", ':', 3) returns 7.
     */
    private int ordinalIndexOfChar(String string, char character, int ordinal) {
        int reachedOrdinal = 0;
        if (string == null) {
            return -1;
        }
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == character) {
                reachedOrdinal++;
            }
            if (reachedOrdinal == ordinal) {
                return i;
            }
        }
        return -1;
    }
}
