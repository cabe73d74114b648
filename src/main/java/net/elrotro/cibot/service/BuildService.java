/*
 * Builds the pull-request test report: for each artifact variant recorded for the head commit that
 * has a base-commit counterpart, it compares per-case test states and renders one HTML table row
 * with a state summary and gist links to the improved, regressed and remaining diffs. postUpdate
 * drives the flow. compareCases produces a CaseComparison whose predicates pick which exported
 * files buildGistsFor diffs through DiffService. The finished Markdown is posted as a GitHub
 * comment, or replaces the comment already recorded for that pull request, and is also logged and
 * returned in the API response.
 */
package net.elrotro.cibot.service;

import com.google.common.collect.Sets;

import io.codechicken.diffpatch.util.archiver.ArchiveFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.covers1624.quack.collection.ColUtils;
import net.covers1624.quack.collection.FastStream;
import net.covers1624.quack.maven.MavenNotation;
import net.elrotro.cibot.CIBotProperties;
import net.elrotro.cibot.data.ApiResponse;
import net.elrotro.cibot.entity.ArtifactVariant;
import net.elrotro.cibot.entity.PullRequest;
import net.elrotro.cibot.repo.ArtifactVariantRepo;
import net.elrotro.cibot.repo.PullRequestRepo;
import net.elrotro.cibot.util.Archive;
import net.elrotro.cibot.util.TestCaseState;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class BuildService {

    /**
     * Marker placed before the improved count in a summary row; RS below marks the regressed
     * count.
     */
    private static final String GS = "\ud83d\udfe9";
    private static final String RS = "\ud83d\udfe5";

    private static final Logger LOGGER = LogManager.getLogger();
    private final CIBotProperties properties;
    private final ArtifactVariantRepo variantRepo;
    private final PullRequestRepo prRepo;
    private final ArtifactService artifactService;
    private final DiffService diffService;
    private final GitHubService githubService;

    public BuildService(CIBotProperties properties, ArtifactVariantRepo variantRepo, PullRequestRepo prRepo, ArtifactService artifactService, DiffService diffService, GitHubService githubService) {
        this.properties = properties;
        this.variantRepo = variantRepo;
        this.prRepo = prRepo;
        this.artifactService = artifactService;
        this.diffService = diffService;
        this.githubService = githubService;
    }

    /**
     * Rows are built before anything is sent, so an IOException from exporting or diffing
     * propagates before any comment reaches GitHub. A prId of -1 means there is no pull request,
     * so the report is only logged and returned.
     */
    public ResponseEntity<ApiResponse> postUpdate(String commitBase, String commitHead, long prId, String githubToken) throws IOException {
        LOGGER.info("Handling post update for {} and {}. PR {}", commitBase, commitHead, prId);
        List<String> comment = new LinkedList<>();
        comment.add("## Test Results");

        List<String> table = new LinkedList<>();
        table.add("<table>");
        table.add("<tr>");
        {
            table.add("<td>Libraries</td>");
            table.add("<td>Summary</td>");
            table.add("<td>Improved</td>");
            table.add("<td>Regressed</td>");
            table.add("<td>Changed</td>");
        }
        table.add("</tr>");
        // Stays false when no head variant found a base counterpart; the table is then dropped and
        // a single fallback sentence is used.
        boolean anyCases = false;
        for (ArtifactVariant headVariant : variantRepo.findAllByCommit(commitHead)) {
            String notationStr = headVariant.getNotation();
            MavenNotation notation = MavenNotation.parse(notationStr);
            LOGGER.info("Processing {}", notation);
            // An exact match on the full notation string is tried first; the fuzzy search over all
            // base variants runs only when that misses.
            ArtifactVariant baseVariant = variantRepo.findByNotationAndCommit(notationStr, commitBase);
            boolean didFuzzyMatch = false;
            if (baseVariant == null) {
                List<ArtifactVariant> baseVariants = variantRepo.findAllByCommit(commitBase);
                // Pairs variants whose notations differ but share the module and a compatible
                // group (see fuzzyMatchNotation), and the first cell then shows base -> head.
                baseVariant = FastStream.of(baseVariants)
                        .filter(e -> fuzzyMatchNotation(notation, MavenNotation.parse(e.getNotation())))
                        .onlyOrDefault();
                if (baseVariant == null) {
                    LOGGER.warn("Did not find matching base notation for {} in {}", notationStr, FastStream.of(baseVariants).map(ArtifactVariant::getNotation).toList());
                    // With no base to compare against, this head variant gets no table row at all.
                    continue;
                }
                LOGGER.info(" Fuzzy matched {} for the base variant", baseVariant.getNotation());
                didFuzzyMatch = true;
            }
            CaseComparison comparison = compareCases(baseVariant, headVariant);
            // Diffs are skipped only for a fuzzy-matched net.minecraft variant, whose base
            // notation differs from the head's. Its three diff cells are left empty, while the
            // summary cell is still filled.
            boolean emitDiffs = !notation.group.equals("net.minecraft") || !didFuzzyMatch;
            table.add("<tr>");
            {
                if (didFuzzyMatch) {
                    MavenNotation baseNotation = MavenNotation.parse(baseVariant.getNotation());
                    emitTableCell(table, "`" + toDisplayName(baseNotation) + "` -> `" + toDisplayName(notation) + "`");
                } else {
                    emitTableCell(table, "`" + toDisplayName(notation) + "`");
                }
                emitTableCell(table, buildComparisonSummary(comparison));

                LOGGER.info("Building Improved gists..");
                // Each of the three cells runs buildGistsFor with a different CaseComparison
                // predicate, building separate java and ast diffs for the files that predicate
                // accepts.
                emitTableCell(table, emitDiffs ? buildGistsFor(baseVariant, headVariant, comparison::fileImproved, notationStr + " Improved Diff " + commitBase + " -> " + commitHead) : "");
                LOGGER.info("Building Regressed gists..");
                emitTableCell(table, emitDiffs ? buildGistsFor(baseVariant, headVariant, comparison::fileRegressed, notationStr + " Regressed Diff " + commitBase + " -> " + commitHead) : "");
                LOGGER.info("Building Changes gists..");
                emitTableCell(table, emitDiffs ? buildGistsFor(baseVariant, headVariant, comparison::fileChanged, notationStr + " Diff " + commitBase + " -> " + commitHead) : "");
            }
            table.add("</tr>");
            anyCases = true;
        }
        table.add("</table>");
        if (anyCases) {
            comment.addAll(table);
        } else {
            comment.add("No files exist for comparison :(");
        }

        comment.add("");
        // The footer links both commits by their shortened hashes through formatCommitLink.
        comment.add("Results for commit " + formatCommitLink(commitHead) + ". \u00b1 Comparison against base commit " + formatCommitLink(commitBase));

        // A PullRequest row is created the first time it is seen. A commentId of -1 means nothing
        // has been posted yet, so the first run posts and stores the new id. Later runs edit that
        // same comment instead of adding another one.
        if (prId != -1) {
            PullRequest pr = prRepo.findById(prId);
            if (pr == null) {
                pr = new PullRequest(prId);
                prRepo.save(pr);
            }
            if (pr.getCommentId() == -1) {
                LOGGER.info("Posting Github comment..");
                pr.setCommentId(githubService.addComment(prId, githubToken, String.join("\n", comment)));
                prRepo.save(pr);
            } else {
                LOGGER.info("Updating Github comment..");
                githubService.updateComment(pr.getCommentId(), githubToken, String.join("\n", comment));
            }
        }

        LOGGER.info("\n" + String.join("\n", comment));

        return ApiResponse.ok(String.join("\n", comment));
    }

    private static String toDisplayName(MavenNotation notation) {
        // The result has the form module:version, and net.minecraft artifacts get the prefix mc_,
        // giving mc_<module>:<version>.
        String displayName = notation.module + ":" + notation.version;
        if (!notation.group.equals("net.minecraft")) return displayName;

        return "mc_" + displayName;
    }

    // Same module, and either the same group or the j8libs repackaged group of that module.
    private static boolean fuzzyMatchNotation(MavenNotation headNotation, MavenNotation baseNotation) {
        if (!headNotation.module.equals(baseNotation.module)) return false;

        return headNotation.group.equals(baseNotation.group) ||
                baseNotation.group.equals("net.covers1624.j8libs." + headNotation.module);
    }

    private static void emitTableCell(List<String> table, String cellContent) {
        emitTableCell(table, List.of(cellContent));
    }

    private static void emitTableCell(List<String> table, List<String> cellContent) {
        // When every content string is empty, such as a skipped diff cell (""), a bare empty cell
        // is emitted with no padding lines.
        if (ColUtils.allMatch(cellContent, String::isEmpty)) {
            table.add("<td></td>");
        } else {
            // The blank lines around the content end the HTML block, so GitHub renders the
            // Markdown inside the cell, such as code fences and links.
            table.add("<td>");
            table.add("");
            table.addAll(cellContent);
            table.add("");
            table.add("</td>");
        }
    }

    private String formatCommitLink(String commit) {
        // Commons-lang substring keeps a shorter string whole, and the same 8-character prefix is
        // used as both the link text and the commit URL.
        commit = StringUtils.substring(commit, 0, 8);
        return "[`" + commit + "`](https://github.com/" +
                properties.getGithubOwner() + "/" +
                properties.getGithubRepo() + "/commit/" +
                commit + ")";
    }

    /**
     * Every per-state array here is indexed by TestCaseState ordinal and sized by NUM_STATES.
     * Ordinals must run from worst to best, because a higher head ordinal counts as improved.
     */
    private CaseComparison compareCases(ArtifactVariant base, ArtifactVariant head) {
        LOGGER.info("Comparing cases..");
        Map<String, TestCaseState> baseCases = new HashMap<>(base.getCases());
        Map<String, TestCaseState> headCases = new HashMap<>(head.getCases());

        // Counts head states only; these are the per-state totals printed in the summary.
        int[] numCases = new int[TestCaseState.NUM_STATES];
        for (TestCaseState value : headCases.values()) {
            numCases[value.ordinal()]++;
        }

        // Guava views over the copied maps, which are never modified; they are used only for
        // iteration and size.
        Sets.SetView<String> newCases = Sets.difference(headCases.keySet(), baseCases.keySet());
        Sets.SetView<String> removedCases = Sets.difference(baseCases.keySet(), headCases.keySet());
        int[] addedTotal = new int[TestCaseState.NUM_STATES];
        int[] removedTotal = new int[TestCaseState.NUM_STATES];
        int[] improvedStats = new int[TestCaseState.NUM_STATES];
        int[] regressedStats = new int[TestCaseState.NUM_STATES];
        int[] newStats = new int[TestCaseState.NUM_STATES];
        int[] removedStats = new int[TestCaseState.NUM_STATES];

        Set<String> improvedCases = new HashSet<>();
        Set<String> regressedCases = new HashSet<>();

        // Example: a case in state ordinal 0 in base and ordinal 2 in head gives
        // removedTotal[0]++, addedTotal[2]++ and improvedStats[2]++, and its name goes into
        // improvedCases.
        for (String name : Sets.intersection(baseCases.keySet(), headCases.keySet())) {
            TestCaseState bState = baseCases.get(name);
            TestCaseState hState = headCases.get(name);
            if (bState != hState) {
                removedTotal[bState.ordinal()]++;
                addedTotal[hState.ordinal()]++;
                // Equal states were skipped above, so any other pair is either improved or, with a
                // lower head ordinal, regressed. Both stats arrays are indexed by the head's new
                // state.
                if (hState.ordinal() > bState.ordinal()) {
                    improvedStats[hState.ordinal()]++;
                    improvedCases.add(name);
                } else {
                    regressedStats[hState.ordinal()]++;
                    regressedCases.add(name);
                }
            }
        }

        // Cases only in head count as added to their state, and cases only in base count as
        // removed from theirs. As a result, addedTotal and removedTotal cover both state changes
        // and appearing or vanishing cases.
        for (String name : newCases) {
            TestCaseState state = headCases.get(name);
            newStats[state.ordinal()]++;
            addedTotal[state.ordinal()]++;
        }
        for (String name : removedCases) {
            TestCaseState state = baseCases.get(name);
            removedStats[state.ordinal()]++;
            removedTotal[state.ordinal()]++;
        }

        return new CaseComparison(
                numCases,
                newCases.size(), removedCases.size(),
                addedTotal, removedTotal,
                improvedStats, regressedStats, newStats, removedStats,
                improvedCases, regressedCases
        );
    }

    private List<String> buildComparisonSummary(CaseComparison comp) {
        List<String> summary = new LinkedList<>();
        summary.add("```");
        String top = "";
        // Optional first line, e.g. "3 new 1 removed", or only the non-zero part.
        if (comp.newCases > 0) {
            top = comp.newCases + " new";
        }
        if (comp.removedCases > 0) {
            if (!top.isEmpty()) {
                top += " ";
            }
            top += comp.removedCases + " removed";
        }
        if (!top.isEmpty()) {
            summary.add(top);
        }

        // Widths of the four columns of each row, not one per state.
        int[] cMax = new int[4];
        List<String[]> cases = new ArrayList<>(4);
        // Walks from the highest ordinal down, so the best state comes first. A state is skipped
        // only when head has no cases in it and none left it, so a state that dropped to zero is
        // still listed.
        for (int i = TestCaseState.NUM_STATES - 1; i >= 0; i--) {
            if (comp.numCases[i] == 0 && comp.removedTotal[i] == 0) continue;

            String compStr = "";
            if (comp.improvedStats[i] > 0) {
                compStr = GS + " " + comp.improvedStats[i] + " improved";
            }
            if (comp.regressedStats[i] > 0) {
                if (!compStr.isEmpty()) {
                    compStr += " ";
                }
                compStr += RS + " " + comp.regressedStats[i] + " regressed";
            }
            if (comp.newStats[i] > 0) {
                if (!compStr.isEmpty()) {
                    compStr += " ";
                }
                compStr += comp.newStats[i] + " new";
            }
            if (comp.removedStats[i] > 0) {
                if (!compStr.isEmpty()) {
                    compStr += " ";
                }
                compStr += comp.removedStats[i] + " removed";
            }

            // Example: numCases 5, addedTotal 2, removedTotal 1 gives ": 5" and "(+2 -1)". The
            // bracket column is blank when nothing entered or left the state.
            String[] strings = {
                    TestCaseState.values()[i].humanName,
                    ": " + comp.numCases[i],
                    (comp.addedTotal[i] == 0 && comp.removedTotal[i] == 0) ? "" : "(+" + comp.addedTotal[i] + " -" + comp.removedTotal[i] + ")",
                    compStr,
            };
            for (int j = 0; j < 4; j++) {
                cMax[j] = Math.max(cMax[j], strings[j].length());
            }
            cases.add(strings);
        }

        if (cases.isEmpty()) {
            // If only the opening fence is present, there is nothing to report and an empty list
            // is returned. If a new/removed line exists, the fence is closed and that line alone
            // is returned.
            if (summary.size() == 1) return List.of();

            summary.add("```");
            return summary;
        }

        for (String[] strings : cases) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < strings.length; i++) {
                // No space is added between columns 0 and 1 because the second begins with ": ".
                // Every column is right-padded to its widest value so the rows line up inside the
                // fenced block.
                if (i > 1) {
                    line.append(" ");
                }
                line.append(StringUtils.rightPad(strings[i], cMax[i]));
            }

            summary.add(line.toString());
        }
        summary.add("```");

        return summary;
    }

    private String buildGistsFor(ArtifactVariant base, ArtifactVariant head, Predicate<String> filter, String description) throws IOException {
        // The extension test is combined with the caller's predicate, so java and ast files are
        // diffed as separate archive pairs.
        Archive baseJava = artifactService.exportVariant(base, ArchiveFormat.TAR, filter.and(e -> e.endsWith("java")));
        Archive headJava = artifactService.exportVariant(head, ArchiveFormat.TAR, filter.and(e -> e.endsWith("java")));
        // The gist may be null, in which case that link is left out; if both are null the cell
        // text is empty.
        String javaDiffs = diffService.getDiff(baseJava, headJava, description).getGist();

        Archive baseAST = artifactService.exportVariant(base, ArchiveFormat.TAR, filter.and(e -> e.endsWith("ast")));
        Archive headAST = artifactService.exportVariant(head, ArchiveFormat.TAR, filter.and(e -> e.endsWith("ast")));
        String astDiffs = diffService.getDiff(baseAST, headAST, description).getGist();

        // Result looks like "[java](u1)/[ast](u2)", or just one of the two links.
        String line = "";
        if (javaDiffs != null) {
            line = "[java](" + javaDiffs + ")";
        }
        if (astDiffs != null) {
            if (!line.isEmpty()) {
                line += "/";
            }
            line += "[ast](" + astDiffs + ")";
        }
        return line;
    }

    /**
     * Per-state arrays are indexed by TestCaseState ordinal. The two name sets feed the file
     * predicates used to select files for each diff.
     */
    private record CaseComparison(
            int[] numCases,

            int newCases,
            int removedCases,

            int[] addedTotal,
            int[] removedTotal,

            int[] improvedStats,
            int[] regressedStats,

            int[] newStats,
            int[] removedStats,

            Set<String> improvedCases,
            Set<String> regressedCases
    ) {

        public boolean fileImproved(String fileName) {
            // ".java" and ".ast" are removed wherever they occur, and the stripped file name must
            // equal a case key from getCases() to count.
            return improvedCases.contains(fileName
                    .replace(".java", "")
                    .replace(".ast", ""));
        }

        public boolean fileRegressed(String fileName) {
            return regressedCases.contains(fileName
                    .replace(".java", "")
                    .replace(".ast", ""));
        }

        public boolean fileChanged(String fileName) {
            // Accepts every file that is neither improved nor regressed, including unchanged, new
            // and removed cases.
            return !fileImproved(fileName) && !fileRegressed(fileName);
        }
    }
}
