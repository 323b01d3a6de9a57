package app.session5

/** A verification step the start path asks for; [RunVerification] runs one for a trigger. */
abstract class VerificationTask
