package com.example.data.repository

/**
 * The backend answered 401: the session is gone and the user must sign in again.
 */
class UnauthorizedException : Exception("Session unauthorized or expired. Please sign in again.")
