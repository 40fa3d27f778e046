-- Host stand-in seed. The Jira trackers point at the Jira stand-in on this machine (README).
insert into core_user (id, login) values (1, 'admin'), (2, 'jdoe');

insert into bug_tracker (id, name, url, kind) values
  (1, 'Jira Server', 'http://localhost:8089', 'jira.rest'),
  (2, 'Jira Cloud', 'http://localhost:8089', 'jira.cloud'),
  (3, 'Jira without credentials', 'http://localhost:8089', 'jira.rest'),
  (4, 'Jira refusing the password', 'http://localhost:8089', 'jira.rest'),
  (5, 'Mantis', 'http://localhost:8090', 'mantis');
insert into stored_credentials (id, server_id, login, password) values
  (1, 1, 'tm-bot', 'tm-secret'), (2, 2, 'tm-bot', 'tm-secret'), (3, 4, 'tm-bot', 'wrong'), (4, 5, 'tm-bot', 'tm-secret');

insert into scm_server (id, url) values (1, 'https://git.example.org');
insert into scm_repository (id, name, working_branch, working_folder_path, scm_server_id) values (1, 'tests-repo', 'main', 'features', 1);

-- Alpha: nothing saved, no SCM. Beta: SCM with tree structure. Gamma: configured, SCM without tree structure.
insert into project (id, name, scm_repository_id, use_tree_structure_in_scm_repo) values
  (1, 'Alpha', null, false), (2, 'Beta', 1, true), (3, 'Gamma', 1, false);
insert into library_plugin_binding (project_id, plugin_id, plugin_type) values
  (1, 'henix.plugin.automation.workflow.automjira', 'AUTOMATION'),
  (2, 'henix.plugin.automation.workflow.automjira', 'AUTOMATION'),
  (3, 'henix.plugin.automation.workflow.automjira', 'AUTOMATION');
insert into library_plugin_binding_property (plugin_binding_id, property_name, property_value)
  select id, n, v from library_plugin_binding, (values ('serverForProject', '1'), ('projectKey', 'ABC'), ('requestType', '10001'),
    ('finalState', 'Done'), ('listCufs', '[{"id":"customfield_10100","name":"Team","value":"QA"}]')) as p(n, v)
  where project_id = 3;
insert into remote_synchronisation (kind, name, project_id, server_id, select_type, select_value, synchronisation_enable) values
  ('henix.plugin.automation.workflow.automjira', 'automJiraSync', 3, 1, 'QUERY', 'project =ABC AND issuetype = 10001', true);

insert into automated_test (id, full_label) values (1, '/Alpha/tests/login.robot');
insert into automation_request (id, transmitted_by_id, automation_priority) values
  (1, 2, 3), (2, null, null), (3, 1, 2), (4, 2, 1), (5, 2, 1), (6, 2, 1);
insert into test_case (dtype, id, uuid, name, reference, folder_path, project_id, automation_request_id, automated_test_id) values
  ('TestCase', 1, '5f0c3a52-0001-4c1e-9a51-000000000001', 'Login', 'TC-12', null, 1, 1, 1),
  ('ScriptedTestCase', 2, '5f0c3a52-0002-4c1e-9a51-000000000002', 'Créer un compte', null, 'Dossier é/Cas 1', 2, 2, null),
  ('KeywordTestCase', 3, '5f0c3a52-0003-4c1e-9a51-000000000003', 'Search items', 'KW-3', 'Catalog', 3, 3, null),
  ('TestCase', 4, '5f0c3a52-0004-4c1e-9a51-000000000004', 'Checkout', 'TC-4', null, 3, 4, null),
  ('TestCase', 5, '5f0c3a52-0005-4c1e-9a51-000000000005', 'Payment', 'TC-5', null, 3, 5, null),
  ('TestCase', 6, '5f0c3a52-0006-4c1e-9a51-000000000006', 'Refund', 'TC-6', null, 3, 6, null),
  ('TestCase', 7, '5f0c3a52-0007-4c1e-9a51-000000000007', 'Logout', 'TC-7', null, 3, null, null);
-- Linked to an open ticket, to one in the final state, and to a key Jira does not know.
insert into remote_automation_request_extender (automation_request_id, remote_issue_key, remote_request_status, remote_request_url,
    remote_assigned_to, server_id, synchronizable_issue_status) values
  (4, 'ABC-1', 'In Progress', 'http://localhost:8089/browse/ABC-1', 'Jira Bot', 1, 'TO_SYNCHRONIZE'),
  (5, 'ABC-2', 'Done', 'http://localhost:8089/browse/ABC-2', 'N/A', 1, 'TO_SYNCHRONIZE'),
  (6, 'ABC-99', 'To Do', 'http://localhost:8089/browse/ABC-99', 'N/A', 1, 'TO_SYNCHRONIZE');
