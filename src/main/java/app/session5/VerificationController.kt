package app.session5

/** The verifying starter (SessionManager3) as the cancel paths name it. */
internal typealias VerificationController = SessionManager3
