package com.meldalin.sdk.api.response

// Payloads of endpoints that no job of this app reads yet; they carry no members.
class CurrencyData
class FleetData
class KeepDetailsData
class MarkerData
class OffersAndPromos
class ProfileDetails
class ReceiptMainData
class ReferralCode
class RideBill
class RideHistory
class RideLocationData
class SupportTickets
class SurveyData
class VeriffRes
