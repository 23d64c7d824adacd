/*
 * Unit checks for the app's pure rules: the order in which update rejection reasons are chosen,
 * shell backend choice with the connect-then-open sequence, and the readers that turn the engine's
 * JSON into RunProgress, Detection, Device, SetupGuide and UpdateView. They also cover how
 * Selection's state answers to toggles. Every test builds its JSON inline through j and compares
 * whole data values, so a field added to a parser also has to be added to the expected constructor
 * calls. The sel helper feeds a parsed Detection into Selection, so the Selection tests also rely
 * on Detection.parse reading steps, ref and ads.
 */
package com.cylavik.adcleaner

import com.cylavik.adcleaner.ui.*
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

/** Pure rules: update identity, channel choice, the readers of the engine's JSON, and Selection. */
class RulesTest {
    private fun j(s: String) = JSONObject(s)

    @Test fun rejectionChecksPackageVersionCodeThenSigners() {
        val me = UpdateIdentity("p", "1.0", 10, setOf("s"))
        // r judges candidate c against the installed identity (me unless from is given), with
        // "2.0" as the version named by the update manifest, and returns the first reason text or
        // null.
        fun r(c: UpdateIdentity, from: UpdateIdentity = me) = from.rejection(c, "2.0")
        // Each case breaks its field and all later ones, so the first failing check names the reason.
        assertEquals("安装包不属于本 App", r(UpdateIdentity("q", "1.9", 1, emptySet())))
        assertEquals("安装包版本与更新清单不一致", r(UpdateIdentity("p", "1.9", 1, emptySet())))
        // Same package and manifest version, but versionCode 10 only equals the installed 10, so a
        // candidate's code must be strictly greater to pass.
        assertEquals("安装包不是更新版本", r(UpdateIdentity("p", "2.0", 10, emptySet())))
        val sig = "安装包签名与当前 App 不一致"
        // Candidate signers {t} against installed {s}.
        assertEquals(sig, r(UpdateIdentity("p", "2.0", 11, setOf("t"))))
        // Both signer sets are empty here and the candidate is still rejected, so two empty sets
        // do not count as a match.
        assertEquals(sig, r(UpdateIdentity("p", "2.0", 11, emptySet()), me.copy(signers = emptySet())))
        // All four checks pass: package p, version 2.0, code 11 above 10, and signers {s} on both
        // sides.
        assertNull(r(UpdateIdentity("p", "2.0", 11, setOf("s"))))
    }

    @Test fun channelPickOpenAndFailureText() {
        // Shizuku wins when both flags are true, and Wireless is picked only when the first flag
        // is false and the second true.
        assertSame(ShellBackend.Shizuku, ShellBackend.pick(true, true))
        assertSame(ShellBackend.Wireless, ShellBackend.pick(false, true))
        assertEquals(ShellBackend.Missing(ShellBackend.NO_BACKEND), ShellBackend.pick(false, false))
        val calls = mutableListOf<String>()
        // With the first argument true, open runs at once and connect is never called, as the
        // recorded calls show.
        assertEquals(1, openWhenReady(true, { calls += "connect"; false }) { calls += "open"; 1 })
        assertEquals(2, openWhenReady(false, { calls += "connect"; true }) { 2 })
        // When connect answers false, open is skipped and ShellUnavailable carries NO_WIRELESS as
        // its text.
        val e = assertThrows(ShellUnavailable::class.java) { openWhenReady(false, { calls += "connect"; false }) { calls += "open" } }
        assertEquals(ShellBackend.NO_WIRELESS, e.text)
        assertEquals(listOf("open", "connect", "connect"), calls)
        assertEquals("x", failureText(ShellUnavailable("x")))
        // Any other exception gets a fixed prefix followed by its toString, class name included.
        assertEquals("命令服务不可用：java.io.IOException: boom", failureText(IOException("boom")))
    }

    @Test fun runProgressFieldsDefaultsOutcomeAndFinished() {
        // A null title and an unknown outcome word both fall back to defaults, so the result
        // equals a default RunProgress.
        assertEquals(RunProgress(), RunProgress.parse(j("""{"title":null,"outcome":"odd"}""")))
        val p = RunProgress.parse(j("""{"running":true,"next":3,"idx":1,"total":4,"title":"t","sec":5,"cancel":true,
            "pause":true,"recovery":"r","results":[{"title":"a","rc":0,"sec":2,"summary":"s","skipped":true},{"stopped":true}],
            "outcome":"failed","lines":["l"],"stalled":6,"retry":7,"coverage_note":"c"}"""))
        // rc 0 becomes a true second StepResult field and a missing rc a false one. The object
        // holding only stopped gets an empty title and summary, 0 seconds, and only stopped set.
        // coverage_note lands in coverageNote.
        assertEquals(RunProgress(running = true, next = 3, idx = 1, total = 4, title = "t", sec = 5, cancel = true, pause = true,
            recovery = "r", results = listOf(StepResult("a", true, 2, "s", true, false), StepResult("", false, 0, "", false, true)),
            outcome = Outcome.Failed, lines = listOf("l"), stalled = 6, retry = 7, coverageNote = "c"), p)
        assertEquals(Outcome.Stopped, RunProgress.parse(j("""{"outcome":"stopped"}""")).outcome)
        // finished is false while running. With running false it is true both with no results but
        // cancel set and with results but cancel cleared. A default, never-started progress is not
        // finished.
        assertFalse(p.finished)
        assertTrue(p.copy(running = false, results = emptyList()).finished)
        assertTrue(p.copy(running = false, cancel = false).finished)
        assertFalse(RunProgress().finished)
    }

    @Test fun detectionDeviceGuideAndUpdateReaders() {
        // Snake_case keys map to camelCase fields, and the empty ads object yields an AdItem with
        // empty pkg and name and default_on false.
        assertEquals(Detection(name = "n", model = "m", warnings = listOf("w"), blocked = true, steps = listOf("s"), ref = true,
            recipeLabel = "rl", recipeNote = "rn", manualName = "mn", manualUrl = "mu", quickapps = listOf("q"), quickappNote = "qn",
            quickappState = "qs", ads = listOf(AdItem("p", "a", true), AdItem("", "", false)), adsState = "as"),
            Detection.parse(j("""{"name":"n","model":"m","warnings":["w"],"blocked":true,"steps":["s"],"ref":true,"recipe_label":"rl",
            "recipe_note":"rn","manual_name":"mn","manual_url":"mu","quickapps":["q"],"quickapp_note":"qn","quickapp_state":"qs",
            "ads":[{"pkg":"p","name":"a","default_on":true},{}],"ads_state":"as"}""")))
        fun dev(s: String) = Device.parse(j(s))
        // The expected Device is built from serial, name and model alone, although the JSON also
        // carries a brand.
        assertEquals(Device("s", "N", "M"), dev("""{"serial":"s","name":"N","brand":"B","model":"M"}"""))
        // Without a name, title falls back to brand and model joined by a space, then to brand
        // alone, then to the serial.
        assertEquals("B M", dev("""{"serial":"s","brand":"B","model":"M"}""").title)
        assertEquals("B", dev("""{"serial":"s","brand":"B"}""").title)
        assertEquals("s", dev("""{"serial":"s"}""").title)
        // "at" maps each key to a step index. An empty step object parses to empty strings, no
        // lines and a null notice.
        assertEquals(SetupGuide(listOf(SetupStep(key = "k", title = "t", lines = listOf("l"), note = "n", action = "a",
            notice = SetupNote(title = "nt", text = "nx")), SetupStep("", "", emptyList(), "", "", null)), mapOf("need_dev" to 1)),
            SetupGuide.parse(j("""{"steps":[{"key":"k","title":"t","lines":["l"],"note":"n","action":"a",
            "notice":{"title":"nt","text":"nx"}},{}],"at":{"need_dev":1}}""")))
        assertEquals(SetupGuide(), SetupGuide.parse(j("{}")))
        // An empty version string counts as no update: both version and source come back null.
        val none = UpdateView.of(j("""{"version":""}"""))
        assertNull(none.version); assertNull(none.source)
        val v = UpdateView.of(j("""{"version":"2.0","notes_url":"u","source":"github"}"""))
        assertEquals(NewVersion("2.0", "u"), v.version); assertEquals("github", v.source)
    }

    /**
     * ads lists y without default_on and x with it, so only x starts selected.
     */
    private fun sel(steps: String, ref: Boolean = false) = Selection(Detection.parse(j(
        """{"model":"m","steps":$steps,"ref":$ref,"ads":[{"pkg":"y"},{"pkg":"x","default_on":true}]}""")))

    @Test fun selectionDefaultsAndRecipeSwitches() {
        val s = sel("""["a","b"]""")
        assertTrue(s.recipe); assertEquals(mapOf("a" to true, "b" to true), s.steps.toMap()); assertEquals(mapOf("x" to true), s.ads.toMap())
        // A reference recipe (ref true) starts unchosen, with its steps unchecked.
        sel("""["a"]""", ref = true).let { assertFalse(it.recipe || it.steps.getValue("a")) }
        // With no steps there is no recipe to choose.
        assertFalse(sel("[]").recipe)
        s.chooseRecipe(false)
        assertFalse(s.recipe); assertEquals(mapOf("a" to false, "b" to false), s.steps.toMap())
        // Step a is still unchecked, so checking b turns recipe back on and unchecking b turns it
        // off again.
        s.setStep("b", true); assertTrue(s.recipe)
        s.setStep("b", false); assertFalse(s.recipe)
    }

    @Test fun selectionGroupsCountAndPlan() {
        val s = sel("""["a","b"]""")
        s.setStep("a", false)
        fun ch(app: String, pkg: String, name: String, on: Boolean = false) =
            Channel(j("""{"app":"$app","pkg":"$pkg","name":"$name","checked":$on}"""))
        // The two 百度 entries share pkg b and end up in one group. The two entries with an empty
        // app are grouped under their own pkg.
        s.fill(listOf(ch("", "z.pkg", "c", true), ch("淘宝", "t", "c"), ch("百度", "b", "乙", true), ch("抖音", "d", "c"),
            ch("", "a.pkg", "c"), ch("百度", "b", "甲")), listOf("n"))
        // Named apps by pinyin (not code point) order, then the pkg-only groups; channels by name the same way.
        assertEquals(listOf("百度", "抖音", "淘宝", "a.pkg", "z.pkg"), s.groups.map { it.label })
        assertEquals(listOf("甲", "乙"), s.groups[0].channels.map { it.name })
        s.quickapp = true; s.ads["y"] = true
        assertEquals(6, s.count) // step b, two channels, quick app, ads x and y
        // zzz is not among the detection's ads, and the plan leaves it out. Ads keep the
        // detection's order (y before x), and only checked channels appear, in group order.
        s.ads["zzz"] = true
        assertEquals("""{"backup":true,"model":"m","steps":["b"],"ref":false,"channels":[{"app":"百度","pkg":"b","name":"乙","checked":true},""" +
            """{"app":"","pkg":"z.pkg","name":"c","checked":true}],"quickapp":true,"ads":["y","x"]}""", s.plan().toString())
    }
}
