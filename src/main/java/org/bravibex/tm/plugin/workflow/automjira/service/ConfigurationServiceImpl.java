/*
 * Backs the plugin's settings page and save action. Reads use the project's stored settings map to
 * decide which remote lookups are worth making: a missing or zero server id, or a blank project
 * key, skips the call and yields a placeholder or an empty list. Saving goes through PluginDao and
 * then creates or updates a query-based remote synchronisation built from the same map. The three
 * methods that open a JiraClient each check project-management or admin permission, authenticate
 * against the chosen bugtracker, and turn missing credentials into a localized
 * BugTrackerNoCredentialsException.
 */
package org.bravibex.tm.plugin.workflow.automjira.service;

import jakarta.inject.Provider;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.csp.core.bugtracker.core.BugTrackerNoCredentialsException;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.workflow.automjira.client.JiraClient;
import org.bravibex.tm.plugin.workflow.automjira.domain.Configuration;
import org.bravibex.tm.plugin.workflow.automjira.domain.ConfigurationForProject;
import org.bravibex.tm.plugin.workflow.automjira.domain.CustomFieldInfo;
import org.bravibex.tm.plugin.workflow.automjira.domain.RestThirdPartyServer;
import org.bravibex.tm.plugin.workflow.automjira.helpers.LocaleWithFallback;
import org.bravibex.tm.plugin.workflow.automjira.helpers.Util;
import org.bravibex.tm.plugin.workflow.automjira.repository.PluginDao;
import org.bravibex.tm.plugin.workflow.automjira.synchronisation.service.RemoteIssueFinderService;
import org.bravibex.tm.service.bugtracker.BugTrackerFinderService;
import org.bravibex.tm.service.bugtracker.BugTrackerManagerService;
import org.bravibex.tm.service.internal.repository.ProjectDao;
import org.bravibex.tm.service.internal.repository.RemoteSynchronisationDao;
import org.bravibex.tm.service.project.GenericProjectManagerService;
import org.bravibex.tm.service.security.PermissionEvaluationService;
import org.bravibex.tm.service.servers.CredentialsProvider;
import org.bravibex.tm.web.i18n.InternationalizationHelper;

import workflowautomjira.com.atlassian.jira.rest.client.api.RestClientException;
import workflowautomjira.com.atlassian.jira.rest.client.api.domain.BasicProject;
import workflowautomjira.com.atlassian.jira.rest.client.api.domain.Issue;
import workflowautomjira.com.atlassian.jira.rest.client.api.domain.IssueType;

@Service
@Transactional
public class ConfigurationServiceImpl implements ConfigurationService {

    /**
     * Message key for the placeholder entry placed at the head of the server list and used alone
     * in the empty project and request-type lists.
     */
    public static final String LABEL_NONE = "label.None";
    private final PluginDao pluginDao;
    private final CredentialsProvider credentialsProvider;
    private final InternationalizationHelper i18nhelper;
    private final BugTrackerFinderService serverFinder;
    /**
     * Each remote lookup asks this provider for a client and closes it with try-with-resources, so
     * a client is used for one call only.
     */
    private final Provider<JiraClient> provider;
    private final BugTrackerManagerService btService;
    private final GenericProjectManagerService projectManager;
    private final RemoteIssueFinderService remoteIssueFinderService;

    private final ProjectDao projectDao;

    private final RemoteSynchronisationDao remoteSynchronisationDao;
    private final PermissionEvaluationService permissionEvaluationService;
    @PersistenceContext
    private EntityManager entityManager;
    /**
     * Resolved once in the constructor, so every message this bean localizes uses the same locale.
     */
    private final Locale locale;

    public ConfigurationServiceImpl(PluginDao pluginDao, CredentialsProvider credentialsProvider, InternationalizationHelper i18nhelper, BugTrackerFinderService serverFinder, Provider<JiraClient> provider, BugTrackerManagerService btService, GenericProjectManagerService projectManager, RemoteIssueFinderService remoteIssueFinderService, ProjectDao projectDao, RemoteSynchronisationDao remoteSynchronisationDao, PermissionEvaluationService permissionEvaluationService) {
        this.pluginDao = pluginDao;
        this.credentialsProvider = credentialsProvider;
        this.i18nhelper = i18nhelper;
        this.serverFinder = serverFinder;
        this.provider = provider;
        this.btService = btService;
        this.projectManager = projectManager;
        this.remoteIssueFinderService = remoteIssueFinderService;
        this.projectDao = projectDao;
        this.remoteSynchronisationDao = remoteSynchronisationDao;
        this.permissionEvaluationService = permissionEvaluationService;
        this.locale = LocaleWithFallback.getLocaleWithFallback();
    }

    /**
     * Combines bugtrackers of the jira.rest and jira.cloud kinds and loads projects for the stored
     * server. Request types are fetched only when the stored project key is still among those
     * projects. Otherwise, for example when project ABC no longer exists remotely or no server is
     * set, the page gets null request types.
     */
    @PreAuthorize("hasPermission(#projectId, 'org.bravibex.tm.domain.project.Project', 'MANAGE_PROJECT') "
            + " or hasRole('ROLE_ADMIN')")
    public Configuration getConfigurationPage(Long projectId) {
        List<IssueType> listRequestTypes = null;
        Map<String, String> conf = projectManager.getPluginConfiguration(projectId, WorkspaceType.TEST_CASE_WORKSPACE,
            "henix.plugin.automation.workflow.automjira");
        Configuration configuration = new Configuration();
        List<BugTracker> bugtrackers = btService.findByKind("jira.rest");
        List<BugTracker> cloudBugtrackers = btService.findByKind("jira.cloud");
        bugtrackers.addAll(cloudBugtrackers);

        List<BasicProject> listProjects = initListProjects(conf);
        // A missing projectKey yields null, which no project key equals, so the check is false.
        boolean isProjectStillExist = listProjects.stream().anyMatch(it -> it.getKey().equals(conf.get("projectKey")));
        if (isProjectStillExist) {
            listRequestTypes = initListRequestType(conf);

        }
        configuration.setServers(toRestServers(bugtrackers));
        configuration.setRequestTypes(listRequestTypes);
        configuration.setProjects(listProjects);
        return configuration;
    }

    @PreAuthorize("hasPermission(#projectId, 'org.bravibex.tm.domain.project.Project', 'MANAGE_PROJECT') "
        + " or hasRole('ROLE_ADMIN')")
    public ConfigurationForProject getConfigurationForProject(Long projectId) {
        // The DAO does not fill in the project id, so it is set here before returning.
        ConfigurationForProject confForProject = pluginDao.loadConfigurationForProject(projectId);
        confForProject.setProjectId(projectId);
        return confForProject;
    }

    /**
     * Only trackers with app-level credentials are offered. The placeholder with id 0 and a null
     * URL is then put first, and id 0 is the value that initListProjects and initListRequestType
     * treat as no server.
     */
    public Collection<RestThirdPartyServer> toRestServers(List<BugTracker> btrackers) {
        List<RestThirdPartyServer> servers = btrackers
            .stream()
            .filter(credentialsProvider::hasAppLevelCredentials)
            .map(bt -> new RestThirdPartyServer(bt.getId(), bt.getName(), bt.getUrl()))
            .collect(Collectors.toList());

        String nullServerName = i18nhelper.internationalize(LABEL_NONE, this.locale);
        RestThirdPartyServer nullServer = new RestThirdPartyServer(0L, nullServerName, null);
        servers.addFirst(nullServer);
        return servers;
    }

    /**
     * Reuses an existing synchronisation of this kind if there is one. When several exist, the
     * loop leaves sync on the last one returned, and only that one is updated; otherwise a new
     * entity is created. The server comes from serverForProject, which must parse as a long, and
     * the query comes from createQuery. Calling flush after persist writes the change immediately,
     * so database errors surface inside this call.
     */
    public void addRemoteSynchronisation(Long projectId, Map<String, String> conf) {
        RemoteSynchronisation sync = null;
        List<RemoteSynchronisation> listSync = this.remoteSynchronisationDao.findByProjectIdAndKind(projectId, "henix.plugin.automation.workflow.automjira");
        if(!listSync.isEmpty()) {
            for(RemoteSynchronisation existingSync : listSync) {
                sync = existingSync;
            }
        }else{ sync = new RemoteSynchronisation(); }

        Project project = this.projectDao.getReferenceById(projectId);
        BugTracker bugtracker = serverFinder.findById(Long.parseLong(conf.get("serverForProject")));

        sync.setKind("henix.plugin.automation.workflow.automjira");
        sync.setName("automJiraSync");
        sync.setProject(project);
        sync.setServer(bugtracker);
        sync.setSelectType("QUERY");
        sync.setSelectValue(createQuery(conf));
        sync.setSynchronisationEnable(true);
        entityManager.persist(sync);
        entityManager.flush();
    }

    @SneakyThrows
    public List<CustomFieldInfo> getMandatoryCustomFieldsByIssueTypeId(String projectKey, Long issueTypeId, Long idServer) {
        // Vérifie que l'utilisateur a les droits
        permissionEvaluationService.checkAtLeastOneProjectManagementPermissionOrAdmin();

        try (JiraClient jiraClient = provider.get()) {
            BugTracker bugtracker = serverFinder.findById(idServer);
            jiraClient.jiraClientAuthentication(bugtracker);
            return jiraClient.listMandatoryCufsInfoForIssueType(projectKey, issueTypeId);

        } catch (BugTrackerNoCredentialsException ex) {
            // The error is rethrown with a localized message, keeping the original exception as
            // its cause.
            String message = i18nhelper.internationalize("thirdpartyserver.admin.messages.testcreds.fail", locale);
            throw new BugTrackerNoCredentialsException(message, ex);
        }
    }

    @Override
    @PreAuthorize("hasPermission(#projectId, 'org.bravibex.tm.domain.project.Project', 'MANAGE_PROJECT') "
            + " or hasRole('ROLE_ADMIN')")
    public void configurePlugin(Long projectId, ConfigurationForProject config) {
        // Settings are stored first because the returned map is what addRemoteSynchronisation
        // reads the server, project key and request type from.
        Map<String, String> conf = pluginDao.storeConfigurationForProject(projectId, config);
        if (conf != null) {
            addRemoteSynchronisation(projectId, conf);
        }
    }


    /**
     * The placeholder project has id 0, an empty key and the localized none label as its name.
     */
    public List<BasicProject> initEmptyListProjectsJira(){
        String nullProjectName = i18nhelper.internationalize(LABEL_NONE, this.locale);
        return Collections.singletonList(new BasicProject(null, "", 0L, nullProjectName));
    }

    /**
     * The placeholder request type likewise has id 0 and the localized none label.
     */
    public List<IssueType> initEmptyListRequestType(){
        String nullRequestTypeName = i18nhelper.internationalize(LABEL_NONE, this.locale);
        return Collections.singletonList(new IssueType(null, 0L, nullRequestTypeName, false, "",
            null));
    }


    @SneakyThrows
    public List<BasicProject> getProjectByIdServer(Long idServer){

        permissionEvaluationService.checkAtLeastOneProjectManagementPermissionOrAdmin();
        // The tracker is looked up before the try block so that its name is available for the
        // error message.
        BugTracker bugtracker = serverFinder.findById(idServer);

        try (JiraClient jiraClient = provider.get()) {
            jiraClient.jiraClientAuthentication(bugtracker);
            return Util.toList(jiraClient.getAllVisibleProjects());
        } catch (BugTrackerNoCredentialsException | NoSuchElementException ex) {
            String message = i18nhelper.getMessage(
                "workflow.automation.jira.server.no-credentials-message",
                new Object[] {bugtracker.getName()},
                "Unable to connect to or retrieve projects from bugtracker. Please check that the server credentials and configuration are correct.",
                locale);

            throw new BugTrackerNoCredentialsException(message, ex);
        }
    }

    /**
     * Uses the same authenticate-then-query sequence as the other lookups and returns the request
     * types available for the project key.
     */
    @SneakyThrows
    public List<IssueType> getRequestTypesByProject(String projectKey, Long serverId){
        // Vérifie que l'utilisateur a les droits
        permissionEvaluationService.checkAtLeastOneProjectManagementPermissionOrAdmin();
        try (JiraClient jiraClient = provider.get()) {
            BugTracker bugtracker = serverFinder.findById(serverId);
            jiraClient.jiraClientAuthentication(bugtracker);
            return Util.toList(jiraClient.getRequestTypesByProject(projectKey));
        } catch (BugTrackerNoCredentialsException ex) {
            String message = i18nhelper.internationalize("thirdpartyserver.admin.messages.testcreds.fail", locale);
            throw new BugTrackerNoCredentialsException(message, ex);
        }
    }

    public void removeConfigurationPlugin(Long projectId) {
        pluginDao.removeConfigurationPlugin(projectId);
    }

    /**
     * Checks permission, then delegates the lookup by issue key on the given server to
     * RemoteIssueFinderService.
     */
    public Issue getRemoteIssueKey(String remoteIssueKey, Long serverId) throws RestClientException {
        permissionEvaluationService.checkAtLeastOneProjectManagementPermissionOrAdmin();
        BugTracker bugtracker = serverFinder.findById(serverId);
        return remoteIssueFinderService.findRemoteIssueByKey(remoteIssueKey, bugtracker);
    }

    /**
     * There are three outcomes. Empty settings give the single placeholder. A non-blank project
     * key together with a server id other than 0 triggers the remote fetch. Anything else, such as
     * serverForProject "0" or a missing projectKey, gives an empty list.
     */
    public List<IssueType> initListRequestType(Map<String, String> conf) {
        List<IssueType> listRequestTypes = new ArrayList<>();
        Long serverId = null;
        if (conf.isEmpty()) {
            listRequestTypes = initEmptyListRequestType();
        } else {
            String projectKey = conf.get("projectKey");
            if(conf.containsKey("serverForProject")){
                // A present but non-numeric serverForProject makes Long.valueOf throw.
                serverId = Long.valueOf(conf.get("serverForProject"));
            }

            if (!StringUtils.isBlank(projectKey) && (serverId != null && !serverId.equals(0L))) {
                listRequestTypes = Util.toList(getRequestTypesByProject(projectKey, serverId));
            }
        }
        return listRequestTypes;
    }

    /**
     * Works like initListRequestType but needs only the server id. Empty settings give the
     * placeholder, serverForProject "12" fetches the projects of server 12, and a missing or "0"
     * value gives an empty list.
     */
    public List<BasicProject> initListProjects(Map<String, String> conf) {
        List<BasicProject> listProjects = new ArrayList<>();

        if (conf.isEmpty()) {
            listProjects = initEmptyListProjectsJira();
        } else {
            Long idServer = conf.get("serverForProject") != null ? Long.valueOf(conf.get("serverForProject")) : null;
            if (idServer != null && !idServer.equals(0L)) {
                listProjects = Util.toList(getProjectByIdServer(idServer));
            }
        }
        return listProjects;
    }

    /**
     * Builds the synchronisation query from the stored values; for example, projectKey ABC and
     * requestType 10001 give "project =ABC AND issuetype = 10001".
     */
    private String createQuery(Map<String, String> conf){
        StringBuilder sb = new StringBuilder();
        sb.append("project =");
        sb.append(conf.get("projectKey"));
        sb.append(" AND ");
        sb.append("issuetype = ");
        sb.append(conf.get("requestType"));

        return sb.toString();
    }

}
