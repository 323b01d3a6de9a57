package uxcam.helper

import app.session5.Criterion

/** The crash-only rules picked out of the backend filter rules by CrashRuleFilter. */
class CrashFilterEngine(val criteria: List<Criterion>)
